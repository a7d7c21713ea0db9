/*
 * Calls each Bone plugin through the harness bridge as JS would, with args written as
 * single-quoted JSON arrays. Each test checks the answer text ("ok" plus a result, or "err" plus
 * code and message) and the events sent back to JS. As the assertions show, each events() call
 * returns only the events raised since the previous call, so a test can check one step at a time.
 * Static state spans the tests: sign-in, NearbyDevices, BoneBridgeConfig.isOpenSDK and the
 * EventDispatcher singleton. setUp resets the first three, and tearDown restores isOpenSDK.
 */
package com.aliyun.alink.sdk.bone.plugins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridgeHarness;
import com.aliyun.alink.business.devicecenter.NearbyDevices;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.WiFiModel;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each plugin the app's start registers, called through RCTBoneBridge as JS calls it,
 * against the stand-ins (cloud, sign-in, push, nearby devices).
 */
@RunWith(RobolectricTestRunner.class)
public class BonePluginsTest extends BoneBridgeHarness {

    /**
     * The model name shared by the router address, the nearby devices and the configure calls.
     */
    static final String LIGHT = "OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB";

    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Registering the emit entry first lets events reach JS at once instead of being held,
        // which the events() checks rely on.
        bridge.registerEventEntry("emit");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts signed out; userAccount depends on that.
        AlinkLoginBusiness.getInstance().logout(null, null);
        NearbyDevices.clear();
        BoneBridgeConfig.isOpenSDK = true;
        // Runs anything posted to the main looper during setup before the test begins.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // request() turns isOpenSDK off; restoring it keeps later tests on the default.
        BoneBridgeConfig.isOpenSDK = true;
    }

    @Test
    public void request() throws Exception {
        // Signs in before the cloud calls; userAccount shows that the state right after setUp is
        // signed out.
        AlinkLoginBusiness.getInstance().login(null, null);
        String opts = "{'v':'1.0'}";
        // the alink prefix is sent as the open one, which the cloud knows
        String devices = call("BoneRequest", "send",
                "['mtop.alink.app.core.devices.getbyuser',{},{'appKey':'24681357'}," + opts + "]");
        assertTrue(devices, devices.startsWith("ok {\"data\":[{") && devices.contains("\"uuid\":\"A1B2C3D4E5F60002\""));
        assertEquals(devices, call("BoneRequest", "sendMtop", "['mtop.openalink.app.core.devices.getbyuser',{}," + opts + "]"));
        // the params reach the cloud
        call("BoneRequest", "send", "['mtop.openalink.uc.privatedata.save',{'dataKey':'k','dataString':'[1]'},{'a':1},"
                + opts + "]");
        assertEquals("ok {\"dataString\":\"[1]\"}", call("BoneRequest", "send",
                "['mtop.openalink.uc.privatedata.get',{'dataKey':'k'},{'a':1}," + opts + "]"));
        // With isOpenSDK false, the open method goes out with the alink prefix, and the cloud
        // rejects it with 4004.
        BoneBridgeConfig.isOpenSDK = false;
        assertEquals("err 4004 unknown method: mtop.alink.app.core.devices.getbyuser", call("BoneRequest", "send",
                "['mtop.openalink.app.core.devices.getbyuser',{},{'a':1}," + opts + "]"));

        // Each row holds args, expected code and expected parameter. An empty method, an empty
        // context or null opts gives 4300 naming the field; opts without v gives 4302; a method
        // with neither prefix gives 4301 naming it. send puts the error first and null last.
        String[][] errors = {
                {"['',{},{'a':1},{'v':'1.0'}]", "'4300'", "'method'"},
                {"['mtop.alink.x',{},{},{'v':'1.0'}]", "'4300'", "'boneContext'"},
                {"['mtop.alink.x',{},{'a':1},null]", "'4300'", "'opts'"},
                {"['mtop.alink.x',{},{'a':1},{'eCode':true}]", "'4302'", "'opts.v is empty'"},
                {"['mtop.other.x',{},{'a':1},{'v':'1.0'}]", "'4301'", "'mtop.other.x'"}};
        for (String[] e : errors) {
            String answer = call("BoneRequest", "send", e[0]);
            assertTrue(answer, answer.startsWith("err {") && answer.endsWith(" null")
                    && answer.contains("'code':" + e[1]) && answer.contains("'parameter':" + e[2]));
        }
        // sendMtop answers its own checks too, the error as the message
        String[][] mtopErrors = {{"['',{},{'v':'1.0'}]", "'4300'", "'method'"},
                {"['mtop.alink.x',{},{}]", "'4300'", "'opts'"},
                {"['mtop.alink.x',{},{'eCode':true}]", "'4302'", "'opts.v is empty'"}};
        // sendMtop has no context arg, so only method and opts are checked. Its error follows a
        // null first slot.
        for (String[] e : mtopErrors) {
            String answer = call("BoneRequest", "sendMtop", e[0]);
            assertTrue(answer, answer != null && answer.startsWith("err null {")
                    && answer.contains("'code':" + e[1]) && answer.contains("'parameter':" + e[2]));
        }
    }

    @Test
    public void userAccount() throws Exception {
        // While signed out, isLogin is false and auid is empty. After login the account adds tbid,
        // avatar and nickname while auid stays empty, and logout returns isLogin to false.
        assertEquals("ok {\"result\":false}", call("BoneUserAccount", "isLogin", "[]"));
        assertEquals("ok {\"auid\":\"\"}", call("BoneUserAccount", "getAccountInfo", "[]"));
        assertEquals("ok {\"result\":true}", call("BoneUserAccount", "login", "[]"));
        assertEquals("ok {\"result\":true}", call("BoneUserAccount", "isLogin", "[]"));
        assertEquals("ok {\"auid\":\"\",\"tbid\":\"8810000001\",\"avatarUrl\":\"https:\\/\\/cdn.example\\/avatar\\/opple_user.png\","
                + "\"nickName\":\"opple_user\"}", call("BoneUserAccount", "getAccountInfo", "[]"));
        assertEquals("ok {\"result\":true}", call("BoneUserAccount", "logout", "[]"));
        assertEquals("ok {\"result\":false}", call("BoneUserAccount", "isLogin", "[]"));
    }

    @Test
    public void router() throws Exception {
        String url = "p.aliplus.com/" + LIGHT + ".home";
        // Before onHostResume the router has no activity and refuses with 4801.
        assertEquals("err 4801 FAILED_NO_INITIALIZED", call("BoneRCTRouter", "open", "['" + url + "',null,null]"));
        manager.onHostResume(activity, null);
        assertEquals("ok {\"result\":true}", call("BoneRCTRouter", "isValidURL", "['" + url + "']"));
        assertEquals("ok {\"result\":false}", call("BoneRCTRouter", "isValidURL", "['example.com/x']"));
        // An address the router cannot route gets an err with an empty code and a message.
        assertEquals("err  url is validate", call("BoneRCTRouter", "open", "['example.com/x',null,null]"));

        // Each key of open's second arg becomes an intent extra, and the whole arg is also passed
        // as extraParams JSON.
        assertEquals("ok {\"result\":true}", call("BoneRCTRouter", "open", "['" + url + "',{'deviceId':'A1'},{}]"));
        ShadowActivity shadow = shadowOf(activity);
        Intent page = shadow.getNextStartedActivity();
        assertEquals("reacts_24681357://cdn.example/market/h5/release/light/index.android.js?akpt=0",
                page.getDataString());
        assertEquals("A1", page.getStringExtra("deviceId"));
        assertEquals("{\"deviceId\":\"A1\"}", page.getStringExtra("extraParams"));

        // isReceivedResult in the third arg makes the page start for a result, with request code
        // 1001 and the same data URI.
        assertEquals("ok {\"result\":true}",
                call("BoneRCTRouter", "open", "['" + url + "',null,{'isReceivedResult':true}]"));
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(1001, forResult.requestCode);
        assertEquals(page.getDataString(), forResult.intent.getDataString());

        // the page's result, as RNContainer passes it on; nested values through BundleConverter
        Bundle nested = new Bundle();
        nested.putString("k", "v");
        Intent data = new Intent().putExtra("n", 3).putExtra("ids", new String[] {"a", "b"})
                .putStringArrayListExtra("list", new ArrayList<>(Arrays.asList("c"))).putExtra("b", nested);
        // Request code 7 is not the router's, so it sends no event. Code 1001 sends one
        // BoneReceivedResult, with the int, String array, string list and nested Bundle converted
        // to JSON.
        manager.onActivityResult(activity, 7, Activity.RESULT_OK, data);
        assertEquals(Collections.emptyList(), events());
        manager.onActivityResult(activity, 1001, Activity.RESULT_OK, data);
        List<String> events = events();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("BoneReceivedResult {"));
        JSONObject result = new JSONObject(events.get(0).substring("BoneReceivedResult ".length()));
        // The result is rebuilt key by key so the comparison does not depend on its key order.
        assertEquals("{\"n\":3,\"ids\":[\"a\",\"b\"],\"list\":[\"c\"],\"b\":{\"k\":\"v\"}}",
                new JSONObject().put("n", result.get("n")).put("ids", result.get("ids"))
                        .put("list", result.get("list")).put("b", result.get("b")).toString());
        // A cancelled result with null data still sends the event, with an empty object.
        manager.onActivityResult(activity, 1001, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("BoneReceivedResult {}"), events());
    }

    @Test
    public void deviceWatcher() throws Exception {
        String w = "BoneDeviceWatcher";
        manager.onHostResume(activity, null);
        assertEquals("ok {}", call(w, "addUUIDs", "[['U1','U2']]"));
        // An empty uuid list gives 4502, and an empty uuid gives 4501.
        assertEquals("err 4502 uuid is empty", call(w, "addUUIDs", "[[]]"));
        assertEquals("ok {\"result\":true}", call(w, "hasUUID", "['U2']"));
        assertEquals("ok {\"result\":false}", call(w, "hasUUID", "['U3']"));
        assertEquals("err 4501 empty uuid", call(w, "hasUUID", "['']"));
        assertEquals("ok {\"result\":true}", call(w, "isWatch", "[]"));

        // The single-uuid status event passes for U3, which was never added. The array form keeps
        // only watched uuids, drops U3, and lists U2's event before U1's. The unify form merges
        // data's fields under the uuid. attachSubDevice passes, and deviceBindRelChange sends
        // nothing.
        push("{'method':'deviceStatusChange','params':{'uuid':'U3','s':1}}");
        push("{'method':'deviceStatusChangeArray','params':[{'uuid':'U1','s':1},{'uuid':'U3','s':1},{'uuid':'U2','s':0}]}");
        push("{'method':'open.callback.unify.deviceStatusChange','params':{'uuid':'U1','data':{'s':0,'t':{'v':2}}}}");
        push("{'method':'attachSubDevice','params':{'uuid':'U4'}}");
        push("{'method':'deviceBindRelChange','params':{'uuid':'U1'}}");
        assertEquals(Arrays.asList("deviceStatusChange {\"uuid\":\"U3\",\"s\":1}",
                "deviceStatusChange {\"uuid\":\"U2\",\"s\":0}", "deviceStatusChange {\"uuid\":\"U1\",\"s\":1}",
                "deviceStatusChange {\"uuid\":\"U1\",\"s\":0,\"t\":{\"v\":2}}",
                "attachSubDevice {\"uuid\":\"U4\"}"), events());

        assertEquals("ok {}", call(w, "removeUUIDs", "[['U1']]"));
        assertEquals("ok {\"result\":false}", call(w, "hasUUID", "['U1']"));
        push("{'method':'deviceStatusChangeArray','params':[{'uuid':'U1','s':1},{'uuid':'U2','s':1}]}");
        // With U1 removed, only U2's entry from the array gets through.
        assertEquals(Collections.singletonList("deviceStatusChange {\"uuid\":\"U2\",\"s\":1}"), events());
        assertEquals("ok {}", call(w, "removeAllUUID", "[]"));
        assertEquals("ok {\"result\":false}", call(w, "hasUUID", "['U2']"));

        assertEquals("ok {}", call(w, "stopWatch", "[]"));
        assertEquals("ok {\"result\":false}", call(w, "isWatch", "[]"));
        // While watching is stopped, even a single status event is dropped. After startWatch it
        // passes again, though no uuid is watched.
        push("{'method':'deviceStatusChange','params':{'uuid':'U3','s':1}}");
        assertEquals(Collections.emptyList(), events());
        assertEquals("ok {}", call(w, "startWatch", "[]"));
        push("{'method':'deviceStatusChange','params':{'uuid':'U3','s':1}}");
        assertEquals(1, events().size());
    }

    @Test
    public void wifiConfigure() throws Exception {
        String c = "BoneDeviceWifiConfigure";
        Context app = RuntimeEnvironment.getApplication();
        // With no active WiFi network, getCurrentSsid fails with NO_WIFI.
        assertEquals("err NO_WIFI 当前连接不是WiFi网络", call(c, "getCurrentSsid", "[]"));
        // Marks the active network as connected WiFi and sets the connection's SSID, which
        // getCurrentSsid then reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("ok {\"ssid\":\"home\"}", call(c, "getCurrentSsid", "[]"));

        // An empty ssid is refused in the answer itself.
        assertEquals("err SSID_EMPTY ssid is empty", call(c, "startConfigure", "['','pw','" + LIGHT + "']"));
        NearbyDevices.add(LIGHT, "dev1", "192.168.4.1", "sec", new ArrayList<WiFiModel>());
        // With a nearby device of this model, the answer is ok, and one configureResult event
        // follows with state, the device's id and the ssid.
        assertEquals("ok {}", call(c, "startConfigure", "['home','pw','" + LIGHT + "']"));
        List<String> events = events();
        assertEquals(1, events.size());
        // Strips the module name and the following space to leave only the JSON.
        JSONObject event = new JSONObject(events.get(0).substring(c.length() + 1));
        assertEquals("configureResult", event.getString("method"));
        JSONObject result = event.getJSONObject("result");
        assertEquals(Arrays.asList("CODE_CONFIG_SUCC_WAIT_ACTIVE", "dev1", "home"),
                Arrays.asList(result.get("state"), result.get("deviceId"), result.get("ssid")));

        // For a model with no nearby device the answer is still ok; the failure arrives as a
        // DEVICE_NOT_FOUND event.
        assertEquals("ok {}", call(c, "startConfigure", "['home','pw','OTHER_MODEL']"));
        assertEquals(Collections.singletonList(c + " {\"error\":{\"code\":\"DEVICE_NOT_FOUND\",\"msg\":"
                + "\"no device of model OTHER_MODEL in range\"},\"method\":\"configureResult\"}"), events());

        // stopped before the device answers: no result
        List<Object[]> answers = send(c, "startConfigure", "['home','pw','" + LIGHT + "']");
        // send collects each answer. Stopping before the device answers leaves one answer for
        // startConfigure and no event.
        assertEquals("ok {}", call(c, "stopConfigure", "[]"));
        assertEquals(1, answers.size());
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void hotspotConfigure() throws Exception {
        String h = "BoneDeviceHotspotConfigure";
        String ok = "ok {\"result\":\"success\"}";
        // The first device carries two networks, and the second carries none.
        NearbyDevices.add(LIGHT, "dev1", "192.168.4.1", "sec1", Arrays.asList(
                new WiFiModel("home", "686f6d65", -40, "WPA2"), new WiFiModel("office", "", -70, "OPEN")));
        NearbyDevices.add("ALINK_LIVING_OUTLET_SMART", "dev2", "192.168.4.2", "sec2", new ArrayList<WiFiModel>());
        assertEquals(ok, call(h, "isSupportedHotspot", "[]"));

        // discoverDevices answers at once and then sends two events; the second lists every nearby
        // device with sn, host, model and security.
        assertEquals(ok, call(h, "discoverDevices", "[]"));
        List<String> events = events();
        assertEquals(2, events.size());
        assertEquals(h + " {\"result\":{\"devices\":[{\"sn\":\"dev1\",\"host\":\"192.168.4.1\",\"model\":\"" + LIGHT
                + "\",\"security\":\"sec1\"},{\"sn\":\"dev2\",\"host\":\"192.168.4.2\",\"model\":"
                + "\"ALINK_LIVING_OUTLET_SMART\",\"security\":\"sec2\"}]},\"method\":\"discoverDevicesResult\"}",
                events.get(1));

        // searchWifiList gives no immediate answer; results come only as events. These three calls
        // produce two events: the device's network list (ssid, xssid, rssi, auth) and one TIMEOUT
        // error.
        assertNull(call(h, "searchWifiList", "[{'host':'192.168.4.1'}]"));
        assertNull(call(h, "searchWifiList", "[{'host':'192.168.4.9'}]"));
        assertNull(call(h, "searchWifiList", "[{}]"));
        assertEquals(Arrays.asList(h + " {\"result\":{\"wifiList\":[{\"xssid\":\"686f6d65\",\"ssid\":\"home\",\"rssi\":-40,"
                        + "\"auth\":\"WPA2\"},{\"xssid\":\"\",\"ssid\":\"office\",\"rssi\":-70,\"auth\":\"OPEN\"}]},"
                        + "\"method\":\"searchWifiListResult\"}",
                h + " {\"error\":{\"code\":\"TIMEOUT\"},\"method\":\"searchWifiListResult\"}"), events());

        String device = "{'host':'192.168.4.1','security':'sec1'}";
        // switchToAccessPoint answers success right away in both cases. The outcome arrives later
        // as an event: success for home, which the device lists, and an error for cafe, which it
        // does not.
        assertEquals(ok, call(h, "switchToAccessPoint", "[" + device + ",{'ssid':'home','password':'pw'}]"));
        assertEquals(ok, call(h, "switchToAccessPoint", "[" + device + ",{'ssid':'cafe','password':''}]"));
        // a missing key or an empty ssid is answered, not left waiting
        String bad = "err PARAMS_ERROR ";
        // A missing password returns the JSONException text and an empty ssid returns its own
        // message, both as PARAMS_ERROR, and neither sends an event.
        assertEquals(bad + "org.json.JSONException: No value for password",
                call(h, "switchToAccessPoint", "[" + device + ",{'ssid':'home'}]"));
        assertEquals(bad + "host or ssid is empty",
                call(h, "switchToAccessPoint", "[" + device + ",{'ssid':'','password':''}]"));
        assertEquals(Arrays.asList(h + " {\"result\":{\"result\":\"success\"},\"method\":\"switchToAccessPointResult\"}",
                h + " {\"error\":{\"msg\":\"device does not see network cafe\"},\"method\":\"switchToAccessPointResult\"}"),
                events());
    }

    void push(String json) throws Exception {
        // Reparsing through JSONObject turns the single-quoted text into standard JSON before it
        // goes to the EventDispatcher singleton.
        EventDispatcher.getInstance().dispatch(new JSONObject(json).toString());
    }
}
