package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.aliyun.alink.alirn.rnpackage.alinkcore.ALinkCorePackage;
import com.aliyun.alink.business.ut.UTBusiness;
import com.aliyun.alink.sdk.alirn.ReactJsonConverter;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 15: RCTBoneBridge as JS reaches it, in an instance built with ALinkCorePackage as
 * ReactInstanceWrapper.Builder does; the plugins are those the app's start registers.
 */
@RunWith(RobolectricTestRunner.class)
public class BoneBridgeTest {

    ReactInstanceManager manager;
    CatalystInstanceImpl catalyst;
    BoneBridge bridge;
    int seen;

    @Before
    public void setUp() throws Exception {
        File bundle = File.createTempFile("bundle", ".js");
        bundle.deleteOnExit();
        manager = ReactInstanceManager.builder().setApplication(RuntimeEnvironment.getApplication())
                .setJSBundleFile(bundle.getPath()).addPackage(new ALinkCorePackage()).build();
        manager.createReactContextInBackground();
        ReactContext context = manager.getCurrentReactContext();
        catalyst = (CatalystInstanceImpl) context.getCatalystInstance();
        bridge = context.getNativeModule(BoneBridge.class);
        UTBusiness.clearEvents();
    }

    @After
    public void tearDown() {
        manager.destroy();
    }

    @Test
    public void callReachesPluginAndAnswersJs() throws Exception {
        assertEquals("ok {\"result\":\"success\"}",
                call("BoneUserTrack", "commitEvent", "['page_open','light','A1',{'n':2,'on':true}]"));
        UTBusiness.Event event = UTBusiness.getEvents().get(0);
        assertEquals(Arrays.asList("page_open", "light", "A1", "{\"n\":2,\"on\":true}"),
                Arrays.asList(event.eventId, event.arg1, event.arg2, event.args));
        // null fits any object parameter
        assertEquals("ok {\"result\":\"success\"}", call("BoneUserTrack", "commitEvent", "['e',null,null,null]"));
        assertEquals("", UTBusiness.getEvents().get(1).args);
    }

    @Test
    public void badCallsFail4201() throws Exception {
        String unknown = "err 4201 INVOKE_UNKNOW";
        assertEquals(unknown, call("NoSuchModule", "commitEvent", "['e','a','b',{}]"));
        assertEquals(unknown, call("BoneUserTrack", "noSuchMethod", "[]"));
        // too few, too many, a number for a String, a string for a JSONObject
        assertEquals(unknown, call("BoneUserTrack", "commitEvent", "['e','a','b']"));
        assertEquals(unknown, call("BoneUserTrack", "commitEvent", "['e','a','b',{},1]"));
        assertEquals(unknown, call("BoneUserTrack", "commitEvent", "[1,'a','b',{}]"));
        assertEquals(unknown, call("BoneUserTrack", "commitEvent", "['e','a','b','{}']"));
        // a JSONArray for a String, and an exception thrown by the plugin method
        assertEquals(unknown, call("BoneRCTRouter", "isValidURL", "[['x']]"));
        assertEquals(unknown, call("BoneRCTRouter", "isValidURL", "['foo:bar']"));
        assertEquals(0, UTBusiness.getEvents().size());
    }

    @Test
    public void eventsQueuedUntilEntryRegistered() throws Exception {
        String result = "BoneDeviceHotspotConfigure {\"result\":{\"result\":\"success\"},\"method\":\"autoSetupHotspotResult\"}";
        call("BoneDeviceHotspotConfigure", "autoSetupHotspot", "[]");
        call("BoneDeviceHotspotConfigure", "autoSetupHotspot", "[]");
        assertEquals(Collections.emptyList(), events());

        bridge.registerEventEntry("emit");
        assertEquals(Arrays.asList(result, result), events());
        call("BoneDeviceHotspotConfigure", "autoSetupHotspot", "[]");
        assertEquals(Collections.singletonList(result), events());
    }

    @Test
    public void lifecycleReachesPlugins() throws Exception {
        bridge.registerEventEntry("emit");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String push = "{\"method\":\"deviceStatusChange\",\"params\":{\"uuid\":\"A1\",\"online\":true}}";
        String event = "deviceStatusChange {\"uuid\":\"A1\",\"online\":true}";
        assertEquals("ok {}", call("BoneDeviceWatcher", "addUUIDs", "[['A1']]"));

        EventDispatcher.getInstance().dispatch(push);
        assertEquals(Collections.emptyList(), events());
        manager.onHostResume(activity, null);
        EventDispatcher.getInstance().dispatch(push);
        assertEquals(Collections.singletonList(event), events());
        manager.onHostPause();
        EventDispatcher.getInstance().dispatch(push);
        assertEquals(Collections.emptyList(), events());
        manager.onHostResume(activity, null);
        EventDispatcher.getInstance().dispatch(push);
        assertEquals(Collections.singletonList(event), events());
    }

    /** JS's RCTBoneBridge.call: "ok {result}", "err code message", or null when not answered. */
    String call(String module, String method, String args) throws Exception {
        final List<Object[]> answers = new ArrayList<>();
        bridge.call(module, method, ReactJsonConverter.toWritableArray2(new JSONArray(args)), new Callback() {
            @Override
            public void invoke(Object... a) {
                answers.add(a);
            }
        });
        shadowOf(getMainLooper()).idle();
        assertTrue(answers.size() <= 1);
        if (answers.isEmpty()) {
            return null;
        }
        Object[] a = answers.get(0);
        if (a[0] == null) {
            return "ok " + ReactJsonConverter.toJsonObject((ReadableMap) a[1]);
        }
        ReadableMap error = (ReadableMap) a[0];
        return "err " + error.getString("code") + " " + error.getString("message");
    }

    /** The events JS got since the last look, through its registered entry: "name {payload}". */
    List<String> events() throws Exception {
        shadowOf(getMainLooper()).idle();
        List<CatalystInstanceImpl.JSCall> calls = catalyst.getJSCalls();
        List<String> events = new ArrayList<>();
        for (CatalystInstanceImpl.JSCall c : calls.subList(seen, calls.size())) {
            if (c.module.equals("BoneEvent")) {
                assertEquals("emit", c.method);
                events.add(c.args.getString(0) + " " + ReactJsonConverter.toJsonObject(c.args.getMap(1)));
            }
        }
        seen = calls.size();
        return events;
    }
}
