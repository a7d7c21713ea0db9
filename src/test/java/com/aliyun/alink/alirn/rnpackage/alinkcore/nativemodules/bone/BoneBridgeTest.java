/*
 * Calls plugins through the bridge as JS would and checks what the plugin receives and what JS
 * gets back. A good BoneUserTrack commitEvent is recorded by UTBusiness. Unknown modules or
 * methods, wrong argument counts or types, and an exception thrown by a plugin method all give the
 * same 4201 answer and record nothing. Events emitted before registerEventEntry are held and then
 * delivered in order. Device pushes reach JS only while the host is resumed.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.aliyun.alink.business.ut.UTBusiness;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * RCTBoneBridge as JS reaches it (see BoneBridgeHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class BoneBridgeTest extends BoneBridgeHarness {

    @Before
    public void setUp() {
        // Clears recorded events, so get(0), get(1) and size refer only to this test's calls.
        UTBusiness.clearEvents();
    }

    @Test
    public void callReachesPluginAndAnswersJs() throws Exception {
        assertEquals("ok {\"result\":\"success\"}",
                call("BoneUserTrack", "commitEvent", "['page_open','light','A1',{'n':2,'on':true}]"));
        UTBusiness.Event event = UTBusiness.getEvents().get(0);
        // The JSON object argument reaches the plugin and is recorded as its JSON text.
        assertEquals(Arrays.asList("page_open", "light", "A1", "{\"n\":2,\"on\":true}"),
                Arrays.asList(event.eventId, event.arg1, event.arg2, event.args));
        // null fits any object parameter
        assertEquals("ok {\"result\":\"success\"}", call("BoneUserTrack", "commitEvent", "['e',null,null,null]"));
        // A null JSONObject argument is recorded as an empty args string.
        assertEquals("", UTBusiness.getEvents().get(1).args);
    }

    @Test
    public void badCallsFail4201() throws Exception {
        // Every kind of bad call below expects this one answer: a failed lookup, a wrong argument
        // count, a wrong type, and the plugin's own exception.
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
        // Registers the plugin class under the name the next call uses.
        BonePluginRegistry.register("Throwing", Throwing.class);
        assertEquals(unknown, call("Throwing", "fail", "[]"));
        // None of the failed commitEvent calls reached UTBusiness.
        assertEquals(0, UTBusiness.getEvents().size());
    }

    /** A plugin whose method throws. */
    public static class Throwing extends BaseBonePlugin {
        @MethodExported
        public void fail(BoneCallback callback) {
            // The bridge reports this exception to JS with the same 4201 answer as a failed
            // lookup.
            throw new IllegalStateException("fault");
        }
    }

    @Test
    public void eventsQueuedUntilEntryRegistered() throws Exception {
        // The event is named after the module, and its payload carries the result together with
        // the method autoSetupHotspotResult.
        String result = "BoneDeviceHotspotConfigure {\"result\":{\"result\":\"success\"},\"method\":\"autoSetupHotspotResult\"}";
        call("BoneDeviceHotspotConfigure", "autoSetupHotspot", "[]");
        call("BoneDeviceHotspotConfigure", "autoSetupHotspot", "[]");
        // With no entry registered, both results are held and no BoneEvent call reaches JS.
        assertEquals(Collections.emptyList(), events());

        bridge.registerEventEntry("emit");
        // Registering flushes both held events in order. After that, a new result goes straight
        // through, as the next check shows.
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
        // Watches device A1, so status pushes for it can be forwarded to JS.
        assertEquals("ok {}", call("BoneDeviceWatcher", "addUUIDs", "[['A1']]"));

        EventDispatcher.getInstance().dispatch(push);
        // Nothing is forwarded before the host resumes.
        assertEquals(Collections.emptyList(), events());
        manager.onHostResume(activity, null);
        EventDispatcher.getInstance().dispatch(push);
        // The push's method becomes the event name and its params become the payload.
        assertEquals(Collections.singletonList(event), events());
        // After a pause the push is not forwarded, and a second resume forwards it again.
        manager.onHostPause();
        EventDispatcher.getInstance().dispatch(push);
        assertEquals(Collections.emptyList(), events());
        manager.onHostResume(activity, null);
        EventDispatcher.getInstance().dispatch(push);
        assertEquals(Collections.singletonList(event), events());
    }
}
