package com.garvilor.openapp.lightopple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.ali.auth.third.login.callback.LoginCallback;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.alink.ALinkCloud;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.sdk.bone.plugins.request.BoneRequestPlugin;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.garvilor.openapp.lightopple.models.HomeMode;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's jobs 1-7 through MainActivity as Robolectric starts it (with LightoppleApplication). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * uuids of the light and the outlet. checkPage expects them in the page's extraParams.
     */
    private static final String LIGHT = "A1B2C3D4E5F60001";
    private static final String OUTLET = "A1B2C3D4E5F60002";
    /**
     * Format arguments: method first, then relation.
     */
    private static final String PUSH = "{\"method\":\"%s\",\"params\":{\"relation\":\"%s\"}}";
    private static final LoginService LOGIN = MemberSDK.getService(LoginService.class);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Every test starts with no session (asserted at 468) and no stored "mode" (asserted at
        // 588). The idle lets the logout callback run.
        ALinkCloud.getInstance().reset();
        LOGIN.logout(new LogoutCallback() {
            public void onSuccess() {
            }

            public void onFailure(int code, String msg) {
            }
        });
        shadowOf(getMainLooper()).idle();
    }

    // The Application sets up the SDK; MainActivity signs in and shows both lists.
    @Test
    public void startSetsUpSdkSignsInAndShowsBothLists() throws Exception {
        assertEquals("24681357", ARouter.getBoneAppKey());
        assertEquals("1.0.0", ALinkConfigure.appVersion);
        assertEquals(BoneRequestPlugin.class, BonePluginRegistry.getPluginClass(BoneRequestPlugin.API_SERVER_NAME));
        assertNull(LOGIN.getSession());

        start();
        assertEquals("8810000001", LOGIN.getSession().openId);
        assertEquals(View.VISIBLE, list(R.id.listview_fragment2).getVisibility());

        // Someone signed in already: no new sign-in, the lists load.
        Session session = LOGIN.getSession();
        // A new MainActivity while the session is still valid. assertSame proves no second sign-in
        // took place.
        start();
        assertSame(session, LOGIN.getSession());
    }

    // The data file's devices: name, status text, grey offline text, icon by model; and a
    // device with an empty nickName after one with a nickName, which shows no name.
    @Test
    public void deviceRowsShowNameStatusGreyOfflineAndIconByModel() throws Exception {
        JSONObject unnamed = ALinkCloud.getInstance().getDevices().getJSONObject(1);
        unnamed.put("uuid", "A1B2C3D4E5F60003");
        unnamed.put("nickName", "");
        // Inserted at position 1, so the outlet moves down and is read from row 2 below.
        ALinkCloud.getInstance().addDevice(1, unnamed);
        start();
        assertEquals("", text(row(R.id.listview_home_devList, 1), R.id.textview_homelist_name));
        // Offline rows draw both texts in this grey; online rows must not.
        int grey = Color.parseColor("#CFCFCF");
        View light = row(R.id.listview_home_devList, 0);
        assertEquals("Living room light", text(light, R.id.textview_homelist_name)); // nickName wins
        assertEquals("设备在线", text(light, R.id.textview_homelist_status));
        assertNotEquals(grey, ((TextView) light.findViewById(R.id.textview_homelist_name)).getCurrentTextColor());
        assertNotEquals(grey, ((TextView) light.findViewById(R.id.textview_homelist_status)).getCurrentTextColor());
        assertEquals(R.drawable.icon_listview, icon(light));

        View outlet = row(R.id.listview_home_devList, 2);
        assertEquals("Smart outlet", text(outlet, R.id.textview_homelist_name)); // no nickName
        assertEquals("设备离线", text(outlet, R.id.textview_homelist_status));
        assertEquals(grey, ((TextView) outlet.findViewById(R.id.textview_homelist_name)).getCurrentTextColor());
        assertEquals(grey, ((TextView) outlet.findViewById(R.id.textview_homelist_status)).getCurrentTextColor());
        assertEquals(R.drawable.icon_listview_outlet, icon(outlet));
    }

    // A row tap starts the RN page; the light routes from the asset, the outlet only
    // after its single-router config comes from the cloud.
    @Test
    public void tappingRowStartsRnPageWithExtraParams() throws Exception {
        start();
        ListView devices = list(R.id.listview_home_devList);
        devices.performItemClick(null, 0, 0);
        checkPage(shadowOf(activity).getNextStartedActivity(), "light", LIGHT, "Living room light",
                "OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB");

        devices.performItemClick(null, 1, 1);
        // The outlet's route comes from the cloud asynchronously, so nothing has started right
        // after the click. The one-element array lets the lambda hand back the started intent.
        assertNull(shadowOf(activity).getNextStartedActivity()); // the config is not here yet
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        checkPage(started[0], "outlet", OUTLET, "Smart outlet", "ALINK_LIVING_OUTLET_SMART");
    }

    // A device load that fails with 4001 refreshes, signs out, signs in and reloads.
    // (The load is the push's: on resume an expired session only hides the list.)
    @Test
    public void expiredSessionSignsInAgainAndReloads() throws Exception {
        start();
        Session old = LOGIN.getSession();
        LOGIN.expireSession();
        // The outlet is removed, so a list of 1 row can only come from a reload made after the new
        // sign-in.
        ALinkCloud.getInstance().removeDevice(OUTLET);
        EventDispatcher.getInstance().dispatch(String.format(PUSH, "open.deviceBindRelChange", "UNBIND"));
        until(() -> rows(R.id.listview_home_devList) == 1);
        assertTrue(LOGIN.checkSessionValid());
        assertNotSame(old, LOGIN.getSession());
        assertEquals(View.VISIBLE, list(R.id.listview_home_devList).getVisibility());
        assertEquals("Living room light", text(row(R.id.listview_home_devList, 0), R.id.textview_homelist_name));
    }

    // Only an open.deviceBindRelChange push with relation UNBIND reloads the list.
    @Test
    public void unbindPushReloadsListOtherPushesDoNot() throws Exception {
        start();
        ALinkCloud.getInstance().removeDevice(OUTLET);
        // One push has the wrong relation and the other the wrong method. The outlet is already
        // gone, yet the list must keep 2 rows.
        EventDispatcher.getInstance().dispatch(String.format(PUSH, "open.deviceBindRelChange", "BIND"));
        EventDispatcher.getInstance().dispatch(String.format(PUSH, "open.deviceStatusChange", "UNBIND"));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, rows(R.id.listview_home_devList));

        EventDispatcher.getInstance().dispatch(String.format(PUSH, "open.deviceBindRelChange", "UNBIND"));
        until(() -> rows(R.id.listview_home_devList) == 1);
        assertEquals("Living room light", text(row(R.id.listview_home_devList, 0), R.id.textview_homelist_name));
    }

    // Reloaded by an unbind push: a device list that cannot be read (an entry without its
    // thumbnail) keeps the rows shown.
    @Test
    public void unreadableDeviceReloadKeepsTheRowsShown() throws Exception {
        start();
        JSONObject outlet = ALinkCloud.getInstance().getDevices().getJSONObject(1);
        outlet.remove("thumbnail");
        ALinkCloud.getInstance().removeDevice(OUTLET);
        // Removing the outlet and adding it back at 1 keeps the same order, so row 1 is still the
        // outlet after the failed reload.
        ALinkCloud.getInstance().addDevice(1, outlet);
        EventDispatcher.getInstance().dispatch(String.format(PUSH, "open.deviceBindRelChange", "UNBIND"));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, rows(R.id.listview_home_devList));
        assertEquals("Smart outlet", text(row(R.id.listview_home_devList, 1), R.id.textview_homelist_name));
    }

    // Lists answered after their screens are gone are dropped without a crash.
    @Test
    public void listsAnsweredAfterTheirScreensAreGoneDoNotCrash() throws Exception {
        start();
        // Waits for the default modes to be saved, so the first loads are done before the
        // fragments are swapped.
        until(() -> ALinkCloud.getInstance().getPrivateData("mode") != null);
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment devices = manager.findFragmentById(R.id.container_devices);
        Fragment modes = manager.findFragmentById(R.id.container_modes);
        manager.beginTransaction().detach(devices).attach(devices).detach(modes).attach(modes).commit();
        manager.executePendingTransactions(); // both lists asked for again
        // Both fragments are removed before the loads started by the detach/attach come back. The
        // idle below delivers those answers; the test passes if nothing throws.
        manager.beginTransaction().remove(devices).remove(modes).commit();
        manager.executePendingTransactions();
        assertNull(modes.getActivity());
        shadowOf(getMainLooper()).idle();
    }

    // With no stored "mode" the four defaults are saved and show after the next resume.
    @Test
    public void emptyModesSaveFourDefaultsThatShowOnResume() throws Exception {
        assertNull(ALinkCloud.getInstance().getPrivateData("mode"));
        start();
        // The defaults are saved asynchronously. The list only shows them after the pause/resume
        // below.
        until(() -> ALinkCloud.getInstance().getPrivateData("mode") != null);
        JSONArray saved = JSON.parseArray(ALinkCloud.getInstance().getPrivateData("mode"));
        String[] names = {"回家", "离家", "起床", "休息"};
        assertEquals(4, saved.size());
        controller.pause().resume();
        until(() -> rows(R.id.listview_fragment2) == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], saved.getJSONObject(i).getString("name"));
            assertEquals(names[i], text(row(R.id.listview_fragment2, i), R.id.textview_modelist_name));
        }
    }

    // Stored modes are shown as they are and not replaced by the defaults;
    // their device list holds the stored ids; stored modes that cannot be read keep the rows shown.
    @Test
    public void storedModesShowAndAreKept() throws Exception {
        String modes = "[{\"name\":\"阅读\",\"uuidList\":[\"" + LIGHT + "\"],\"statusList\":[\"on\"]}]";
        saveModes(modes);

        start();
        until(() -> rows(R.id.listview_fragment2) == 1);
        assertEquals("阅读", text(row(R.id.listview_fragment2, 0), R.id.textview_modelist_name));
        // The stored string is unchanged, so the defaults did not overwrite it.
        assertEquals(modes, ALinkCloud.getInstance().getPrivateData("mode"));
        assertEquals(Arrays.asList(LIGHT), ((HomeMode) list(R.id.listview_fragment2).getAdapter().getItem(0)).getUuidList());

        // This mode has no statusList. After the resume the row still shows 阅读, so unreadable
        // modes leave the shown rows alone.
        saveModes("[{\"name\":\"睡眠\",\"uuidList\":[\"" + LIGHT + "\"]}]");
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, rows(R.id.listview_fragment2));
        assertEquals("阅读", text(row(R.id.listview_fragment2, 0), R.id.textview_modelist_name));
    }

    // The sign-out button signs out and both lists hide, also on the next resume.
    @Test
    public void signOutHidesBothLists() throws Exception {
        start();
        assertEquals(View.VISIBLE, list(R.id.listview_fragment2).getVisibility());
        activity.findViewById(R.id.button_main_logout).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(LOGIN.getSession());
        assertEquals(View.GONE, list(R.id.listview_home_devList).getVisibility());
        assertEquals(View.GONE, list(R.id.listview_fragment2).getVisibility());

        // A resume while signed out must not bring the lists back.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, list(R.id.listview_home_devList).getVisibility());
        assertEquals(View.GONE, list(R.id.listview_fragment2).getVisibility());
    }

    /** Signs in and stores modes as the account's private data "mode". */
    private static void saveModes(String modes) {
        LOGIN.auth(new LoginCallback() {
            public void onSuccess(Session session) {
            }

            public void onFailure(int code, String msg) {
            }
        });
        TransitoryRequest save = new TransitoryRequest();
        save.setMethod("mtop.openalink.uc.privatedata.save");
        save.putParam("dataKey", "mode");
        save.putParam("dataString", modes);
        new ALinkBusinessEx().request(save, new ALinkBusinessEx.IListener() {
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
            }

            public void onFailed(TransitoryRequest request, AError error) {
            }
        });
        // Idle so that callbacks posted to the main thread run before the caller starts
        // MainActivity.
        shadowOf(getMainLooper()).idle();
    }

    /** Starts MainActivity and waits until the device list shows the data file's two devices (or more). */
    private void start() throws InterruptedException {
        // ">= 2" because a test may add devices before start. The visibility check is there
        // because a list can hold rows while hidden.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        until(() -> rows(R.id.listview_home_devList) >= 2
                && list(R.id.listview_home_devList).getVisibility() == View.VISIBLE);
    }

    private void checkPage(Intent intent, String page, String uuid, String name, String model) {
        assertNotNull(page + " page not started", intent);
        assertEquals("com.aliyun.alink.action.navigation", intent.getAction());
        // The scheme carries the app key 24681357. The path is the release CDN prefix plus the
        // page's index.android.js.
        assertEquals("reacts_24681357://cdn.example/market/h5/release/" + page + "/index.android.js?akpt=0",
                intent.getDataString());
        JSONObject extra = JSON.parseObject(intent.getStringExtra("extraParams"));
        assertEquals(uuid, extra.getString("uuid"));
        assertEquals(name, extra.getString("name"));
        assertEquals(model, extra.getString("model"));
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private int rows(int id) {
        ListAdapter adapter = list(id) == null ? null : list(id).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private View row(int id, int position) {
        // A null convertView gives a newly built row, so no view is reused between positions.
        return list(id).getAdapter().getView(position, null, list(id));
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private static int icon(View row) {
        // Compared with R.drawable ids: the drawable records which resource it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageview_homelist_img)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper, with short sleeps for background work, until cond holds (30 s at most). */
    private static void until(BooleanSupplier cond) throws InterruptedException {
        // Idles before each check, so results posted to the main thread count. Fails through
        // assertTrue after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in 30 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
