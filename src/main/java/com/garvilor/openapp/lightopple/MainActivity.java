package com.garvilor.openapp.lightopple;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.garvilor.openapp.lightopple.fragment.Fragment1;
import com.garvilor.openapp.lightopple.fragment.Fragment2;
import com.garvilor.openapp.lightopple.models.BroadCastManager;

/**
 * Home screen: the device list (Fragment1) above the mode list (Fragment2), and a sign-out
 * button. Signs in at start when no one is signed in.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG_DEVICES = "devices";
    private static final String TAG_MODES = "modes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start. After a recreate, the fragment manager restores both fragments
        // with their tags, and adding them again would make duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_devices, new Fragment1(), TAG_DEVICES)
                    .add(R.id.container_modes, new Fragment2(), TAG_MODES)
                    .commit();
        }

        findViewById(R.id.button_main_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // While no one is signed in, the fragments load nothing, so they are reloaded once login
        // succeeds.
        if (!AlinkLoginBusiness.getInstance().isLogin()) {
            AlinkLoginBusiness.getInstance().login(this, new IAlinkLoginCallback() {
                @Override
                public void onSuccess() {
                    reloadLists();
                }

                @Override
                public void onFailure(int code, String errMsg) {
                    Toast.makeText(MainActivity.this, "登录失败," + errMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The fragments load their lists when their view is made and on resume, and only while
     * someone is signed in: detaching and attaching them again does both.
     */
    private void reloadLists() {
        FragmentManager manager = getSupportFragmentManager();
        // Found by the tags given in onCreate; this works after a recreate too, because restored
        // fragments keep their tags.
        Fragment devices = manager.findFragmentByTag(TAG_DEVICES);
        Fragment modes = manager.findFragmentByTag(TAG_MODES);
        // commit is asynchronous: the lists reload once the transaction runs on the main thread,
        // not before this method returns.
        manager.beginTransaction()
                .detach(devices).attach(devices)
                .detach(modes).attach(modes)
                .commit();
    }

    private void logout() {
        AlinkLoginBusiness.getInstance().logout(this, new IAlinkLoginCallback() {
            @Override
            public void onSuccess() {
                // Both fragments hide their lists on this broadcast.
                BroadCastManager.getInstance().sendBroadcast(MainActivity.this, new Intent("MainActivity_Broadcast"));
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Toast.makeText(MainActivity.this, "账号登出失败," + errMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
