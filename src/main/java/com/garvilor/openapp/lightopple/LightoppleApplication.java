package com.garvilor.openapp.lightopple;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ali.auth.third.core.config.Environment;
import com.aliyun.alink.business.account.TaobaoLoginBusiness;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.sdk.bonekit.BoneKitConfig;
import com.aliyun.alink.sdk.bonekit.BoneKitSDK;
import com.aliyun.alink.utils.PackageConfigHelper;

/**
 * The app's start: sign-in adaptor, Bone SDK, router and offline package config. App key and
 * environments are settings in res/values/config.xml.
 */
public class LightoppleApplication extends Application {
    private static final String TAG = "LightoppleApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        String appKey = getString(R.string.alink_app_key);
        String cdnEnv = getString(R.string.alink_cdn_env);
        String serverEnv = getString(R.string.alink_server_env);
        String boneEnv = getString(R.string.alink_bone_env);
        String rnVersion = getString(R.string.alink_rn_version);
        String bonePlatform = getString(R.string.alink_bone_platform);
        // valueOf throws IllegalArgumentException at start when the setting is not the name of an
        // Environment constant.
        Environment loginEnv = Environment.valueOf(getString(R.string.alink_login_env));
        String appVersion = getAppVersion();

        ALinkConfigure.appVersion = appVersion;

        // 登录: the Taobao account SDK behind AlinkLoginBusiness
        TaobaoLoginBusiness loginBusiness = new TaobaoLoginBusiness();
        // The callback only logs, so a failed init does not stop the app from starting.
        loginBusiness.init(this, loginEnv, new IAlinkLoginCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "login sdk init success");
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Log.e(TAG, "login sdk init failed: " + code + ", " + errMsg);
            }
        });
        // The adaptor is installed right away, without waiting for init's callback.
        AlinkLoginBusiness.getInstance().setLoginAdaptor(loginBusiness);

        // Bone SDK: plugins, config manager, offline packages, RN runtime. The bone version is
        // the RN version, as SingleRouteConfigHelper sends it.
        BoneKitConfig config = new BoneKitConfig();
        config.appKey = appKey;
        config.appVersion = appVersion;
        config.sdkVersion = rnVersion;
        config.cdnEnv = cdnEnv;
        config.serverEnv = serverEnv;
        config.isOpenSDK = true;
        config.debuggable = false;
        config.userTracker = null;
        // init may overwrite config.cdnEnv and config.serverEnv with their normalised values.
        BoneKitSDK.init(this, config);

        // The router first: the package config below may carry routers, which need its boneEnv.
        ARouter.init(this, boneEnv, rnVersion, appKey);
        // rnVersion fills both of the last two version parameters.
        PackageConfigHelper.init(this, appKey, bonePlatform, appVersion, boneEnv, rnVersion, rnVersion);
    }

    private String getAppVersion() {
        try {
            // versionName is null when the manifest sets none.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
