/*
 * Drives RNActivity under Robolectric from the router's intent through page load, lifecycle,
 * pooling, a failed download, activity results, native exceptions, reload and back. open()
 * resolves a router address to an intent, adds PROPS as extraParams, starts the activity and waits
 * until the progress bar is gone. The tests then read the JS calls the catalyst instance recorded,
 * filtered by module through calls(). settle() runs before an activity is built, and drain() runs
 * after every test.
 */
package com.aliyun.alink.page.rn;

import static com.aliyun.alink.alirn.preload.RnTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.aliyun.alink.alirn.launch.LoadingStatus;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RNActivityTest {
    /**
     * Props passed as extraParams. Each key reappears, after akpt, as a query parameter on the url
     * that the loadEnd event reports.
     */
    static final String PROPS = "{\"uuid\":\"A1B2C3D4E5F60001\",\"name\":\"Living room light\","
            + "\"model\":\"OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB\"}";
    /**
     * Kept so a test can pause, stop and destroy the activity that open() created.
     */
    ActivityController<RNActivity> controller;

    @After
    public void drainPool() throws Exception {
        drain();
    }

    /** Opens the light's page as the router's intent does and waits until it shows. */
    RNActivity open() throws Exception {
        settle();
        Intent intent = ARouter.generateIntent("p.aliplus.com/OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB.home");
        // Pins the route before any activity exists: the router address resolves to the reacts_
        // scheme on the light bundle, with akpt=0.
        assertEquals("reacts_24681357://cdn.example/market/h5/release/light/index.android.js?akpt=0",
                intent.getDataString());
        intent.putExtra("extraParams", PROPS);
        controller = Robolectric.buildActivity(RNActivity.class, intent).setup();
        final RNActivity activity = controller.get();
        // The page counts as shown once the progress bar is GONE; 30000 is the wait limit passed
        // to waitFor.
        waitFor("the page", () -> activity.progressBar.getVisibility() == View.GONE, 30000);
        return activity;
    }

    /**
     * Each recorded call to the module is rendered as its method name followed by its args, for
     * example emit[BoneWillAppear, {}].
     */
    static List<String> calls(ReactContext context, String module) {
        return catalyst(context).getJSCalls().stream().filter(c -> c.module.equals(module))
                .map(c -> c.method + c.args).collect(Collectors.toList());
    }

    @Test
    public void routerIntentShowsTheHotLoadedPageAndPassesTheLifecycleOn() throws Exception {
        RNActivity activity = open();
        assertEquals(100, activity.progressBar.getProgress());
        ReactInstanceManager manager = activity.container.reactInstanceManager;
        ReactContext context = manager.getCurrentReactContext();
        assertEquals("Bone", ((ReactRootView) activity.container.getChildAt(0)).getJSModuleName());
        // Index 1 holds the page bundle's offline file, so one other script is loaded ahead of it.
        assertEquals(offlineFile(LIGHT), catalyst(context).getLoadedScripts().get(1));
        String url = LIGHT + "?akpt=0&model=OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB&name=Living room light&uuid=A1B2C3D4E5F60001";
        List<CatalystInstanceImpl.JSCall> boot = catalyst(context).getJSCalls().stream()
                .filter(c -> c.module.equals("BoneBootStrap")).collect(Collectors.toList());
        // There are two boot calls. The second is loadEnd, carrying the bundle URL, the full page
        // url with props, and result success.
        assertEquals(2, boot.size());
        assertEquals("loadEnd", boot.get(1).args.getString(0));
        assertEquals(LIGHT, boot.get(1).args.getMap(1).getString("bundleUrl"));
        assertEquals(url, boot.get(1).args.getMap(1).getString("url"));
        assertEquals("success", boot.get(1).args.getMap(1).getString("result"));

        // the appear events wait until JS registers its event entry
        assertTrue(calls(context, "BoneEvent").isEmpty());
        context.getNativeModule(BoneBridge.class).registerEventEntry("emit");
        // Both appear events are held until registerEventEntry, then sent in order: WillAppear,
        // then DidAppear.
        assertEquals("[emit[BoneWillAppear, {}], emit[BoneDidAppear, {}]]", calls(context, "BoneEvent").toString());
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());
        assertSame(activity, context.getCurrentActivity());
        controller.pause();
        // Pausing the activity moves the manager from RESUMED to BEFORE_RESUME.
        assertEquals(LifecycleState.BEFORE_RESUME, manager.getLifecycleState());

        // closed, its instance goes back to the pool, and the same page opened again reuses it
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        controller.stop().destroy();
        RNActivity again = open();
        // Reopening the same page returns the same manager and loads no further script (still 2).
        // Its last boot call is loadReused for the same bundle.
        assertSame(manager, again.container.reactInstanceManager);
        assertEquals(2, catalyst(context).getLoadedScripts().size());
        List<String> reused = calls(context, "BoneBootStrap");
        assertTrue(reused.get(reused.size() - 1).startsWith("emit[loadReused, {bundleUrl=" + LIGHT));
    }

    @Test
    public void aPageBundleThatCannotLoadStopsAtDownloadBundleError() throws Exception {
        settle();
        int port;
        // Binding port 0 picks a free local port. Closing the socket right away leaves nothing
        // listening there, so the bundle download fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String bundle = "http://127.0.0.1:" + port + "/x/index.android.js";
        // The react_ scheme, without the s, is fetched over http, which matches the bundle URL the
        // wait below looks for.
        Intent intent = new Intent("com.aliyun.alink.action.navigation",
                Uri.parse("react_24681357://127.0.0.1:" + port + "/x/index.android.js?a=1"));
        RNActivity activity = Robolectric.buildActivity(RNActivity.class, intent).setup().get();
        // Waits across all contexts for a loadEnd on that bundle whose result is other rather than
        // success.
        waitFor("the failed load", () -> contexts.stream().anyMatch(c -> calls(c, "BoneBootStrap").stream()
                .anyMatch(e -> e.startsWith("emit[loadEnd, {bundleUrl=" + bundle) && e.contains("result=other"))), 30000);
        // After the failure the bar stays visible at DownloadBundleError's progress, and no root
        // view is added.
        assertEquals(LoadingStatus.DownloadBundleError.progress, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(0, activity.container.getChildCount());
    }

    @Test
    public void activityResultsExceptionsReloadAndBackPassOn() throws Exception {
        RNActivity activity = open();
        ReactInstanceManager manager = activity.container.reactInstanceManager;
        ReactContext context = manager.getCurrentReactContext();
        BoneBridge bridge = context.getNativeModule(BoneBridge.class);
        bridge.registerEventEntry("emit");
        // JS has used the router plugin; a result for it comes back as an event
        WritableNativeArray args = new WritableNativeArray();
        args.pushString("p.aliplus.com/OPPLE_LIVING_LIGHT_OPPLE_CUSTOM_RGB.home");
        bridge.call("BoneRCTRouter", "isValidURL", args, result -> { });
        // 1001 is the request code the router plugin uses for pages opened for a result. The extra
        // mode=read becomes the event's payload.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("mode", "read"));
        List<String> events = calls(context, "BoneEvent");
        assertEquals("emit[BoneReceivedResult, {mode=read}]", events.get(events.size() - 1));

        // a native module's exception goes to the page's handler: the page's error, the page stays
        Field field = ReactInstanceManager.class.getDeclaredField("nativeModuleCallExceptionHandler");
        field.setAccessible(true);
        ((NativeModuleCallExceptionHandler) field.get(manager)).handleException(new RuntimeException("boom"));
        // The last tracked event is the error: ARG1 is bone_error, ARG2 is JSON naming the bundle,
        // and ARGS is JSON with the message.
        Map<String, String> error = tracked.get(tracked.size() - 1);
        assertEquals("bone_error", error.get("ARG1"));
        assertEquals(LIGHT, new JSONObject(error.get("ARG2")).getString("jsBundle"));
        assertEquals("boom", new JSONObject(error.get("ARGS")).getString("message"));
        assertFalse(activity.isFinishing());

        // reload: the page shows again on a new instance, the old one is gone
        activity.container.reload();
        // Waits for a different, non-null manager and for progress back at 100; after that, the
        // old manager has no current context.
        waitFor("the reload", () -> activity.container.reactInstanceManager != null
                && activity.container.reactInstanceManager != manager && activity.progressBar.getProgress() == 100, 30000);
        assertNull(manager.getCurrentReactContext());

        // no JS takes the back press, so the page closes
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
