/*
 * Tests that BoneKitSDK.init fills the SDK's shared static state: the bridge plugin registry,
 * RNGlobalConfig and its launch options, the icon font and the preload pool. They also check that
 * init rejects bad arguments and maps environments, and that the config manager it sets up fetches
 * again when the app returns to the front. Work started by init finishes on background threads and
 * reports on the main looper, so tests poll with waitFor, which idles that looper between checks.
 * The tests share that static state, so each one calls init itself before asserting.
 */
package com.aliyun.alink.sdk.bonekit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.preload.ReactInstanceManagerWrapperPool;
import com.aliyun.alink.business.configmanager.SimpleConfigManager;
import com.aliyun.alink.business.ut.UTBusiness;
import com.aliyun.alink.sdk.bone.plugins.BoneBridgeConfig;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont.BoneReactTextShadowNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoneKitSDKTest {

    /**
     * The base bundle URL the preload pool asks for; init's test waits for a UT event whose args
     * hold it as the JSON "url" value.
     */
    static final String BASE_URL = "https://cdn.example/market/h5/release/bone-base/base.android.js";

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The base bundle is not in the offline cache here: no network, so the preload does not
        // try to download it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** The app's settings. */
    static BoneKitConfig appConfig() {
        // A new object on each call, so a test can change fields without affecting others; both
        // environments are already release, which init keeps unchanged.
        BoneKitConfig config = new BoneKitConfig();
        config.appKey = "24681357";
        config.appVersion = "1.0.0";
        config.sdkVersion = "2.0.0";
        config.cdnEnv = "release";
        config.serverEnv = "release";
        config.isOpenSDK = true;
        return config;
    }

    // Plugins, RN global config, offline cache, preload pool and icon font.
    @Test
    public void initSetsUpTheSdk() throws Exception {
        BoneKitSDK.init(app, appConfig());

        assertTrue(BoneBridgeConfig.isOpenSDK);
        String[] plugins = {"BoneSystem", "BoneApp", "BoneRequest=BoneRequestPlugin", "BoneUserAccount",
                "BoneUserTrack=BoneUTBridgePlugin", "BoneRCTRouter=BoneRTCRouter", "BoneDeviceWatcher",
                "BoneDeviceWifiConfigure", "BoneDeviceHotspotConfigure"};
        for (String plugin : plugins) {
            // Appending the entry to itself turns a bare name into a pair: "BoneApp" gives
            // "BoneApp=BoneApp", so p is [BoneApp, BoneApp]; "BoneRequest=BoneRequestPlugin" gives
            // four parts, and p[0], p[1] are BoneRequest and BoneRequestPlugin.
            String[] p = (plugin + "=" + plugin).split("=");
            assertEquals(p[1], BonePluginRegistry.getPluginClass(p[0]).getSimpleName());
        }

        assertEquals("release", RNGlobalConfig.cdnEnv);
        assertEquals("release", RNGlobalConfig.serverEnv);
        // appConfig sets neither a bone key nor debugging, and after init the key is empty and
        // debuggable is false.
        assertEquals("", RNGlobalConfig.boneKey);
        assertFalse(RNGlobalConfig.debuggable);
        assertTrue(RNGlobalConfig.getCacheHolder().getCache() instanceof OfflineCacheProvider);
        // The factory's Bundle carries the sdkVersion and both environments from the config given
        // to init.
        Bundle options = RNGlobalConfig.getLaunchOptionsFactory().create();
        assertEquals("2.0.0", options.getString("sdkVersion"));
        assertEquals("release", options.getString("cndEnv"));
        assertEquals("release", options.getString("serverEnv"));
        assertEquals("alink_iconfont_20170630", BoneReactTextShadowNode.getFontFamilyForIconFont());

        // The pool starts building at once, asking the offline cache for the base bundle.
        assertTrue(ReactInstanceManagerWrapperPool.getInstance().isEnable());
        // The pool works off the main thread, so this polls the UT events until an
        // offlinePackage_hit for the base bundle appears.
        waitFor(() -> UTBusiness.getEvents().stream().anyMatch(e -> "offlinePackage_hit".equals(e.eventId)
                && e.args.contains("\"url\":\"" + BASE_URL + "\"")));
    }

    // Null context, null config and an empty app key are refused; unknown environments become
    // "release" (the first case keeps the pool's base bundle on release whatever test runs first).
    @Test
    public void initChecksArgumentsAndNormalisesEnvironments() {
        assertThrows(IllegalArgumentException.class, () -> BoneKitSDK.init(null, appConfig()));
        assertThrows(IllegalArgumentException.class, () -> BoneKitSDK.init(app, null));
        final BoneKitConfig noKey = appConfig();
        noKey.appKey = "";
        assertThrows(IllegalArgumentException.class, () -> BoneKitSDK.init(app, noKey));

        // Columns are cdnEnv in, serverEnv in, expected cdnEnv, expected serverEnv; "test" and
        // "alpha" survive for CDN, "daily", "pre" and "sandbox" for server, while "prod",
        // "online", null and the upper-case "TEST" all become release, so matching is
        // case-sensitive.
        String[][] cases = {{"prod", "online", "release", "release"}, {"test", "daily", "test", "daily"},
                {"alpha", "pre", "alpha", "pre"}, {null, "sandbox", "release", "sandbox"},
                {"TEST", null, "release", "release"}};
        for (String[] c : cases) {
            BoneKitConfig config = appConfig();
            config.cdnEnv = c[0];
            config.serverEnv = c[1];
            // A ContextWrapper rather than the Application, so init accepts a context that is not
            // the Application itself.
            BoneKitSDK.init(new ContextWrapper(app), config);
            // init writes the normalised values back into the config object it was given, as well
            // as into RNGlobalConfig.
            assertEquals(c[2], config.cdnEnv);
            assertEquals(c[3], config.serverEnv);
            assertEquals(c[2], RNGlobalConfig.cdnEnv);
            assertEquals(c[3], RNGlobalConfig.serverEnv);
        }
    }

    // The config manager fetches a group when it is registered and again each time the app comes
    // back to the front (not on entering it, nor while another activity is still started); the
    // listener hears only a changed, non-empty config, on the main thread.
    @Test
    public void configManagerRefreshesWhenTheAppComesBackToFront() throws Exception {
        BoneKitSDK.init(app, appConfig());
        SimpleConfigManager manager = SimpleConfigManager.getInstance(app);
        // One answer per fetch, in order: registration gets v1 (told), then three returns to the
        // front get v1 (unchanged, not told), "" (empty, not told) and v2 (told).
        final Queue<String> answers = new ConcurrentLinkedQueue<>(Arrays.asList("v1", "v1", "", "v2"));
        final AtomicInteger requests = new AtomicInteger();
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        // needUIThread returning true asks for delivery on the main looper, which onConfigChanged
        // records by tagging each value with the looper it ran on.
        SimpleConfigManager.IOnConfigChangedListener listener = new SimpleConfigManager.IOnConfigChangedListener() {
            @Override
            public boolean needUIThread() {
                return true;
            }

            @Override
            public void onConfigChanged(String config) {
                told.add(config + (Looper.myLooper() == getMainLooper() ? "@main" : "@other"));
            }
        };
        manager.registerConfig("boneKitTest", 3, () -> {
            requests.incrementAndGet();
            return answers.poll();
        }, listener);
        // The fetch at registration runs in the background; its v1 only reaches the listener once
        // the main looper is idled.
        waitFor(() -> told.size() == 1);

        // With b still started, stopping and restarting a never sends the app to the back, so no
        // fetch; after b and a both stop, the app is in the back.
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).create().start();
        a.stop();
        a.restart();
        b.stop();
        a.stop();
        // Each restart here brings the app back from the back and triggers one fetch, three in
        // all.
        for (int i = 0; i < 3; i++) {
            a.restart();
            a.stop();
        }
        // Fetches run one at a time in order: once this one runs, the ones before it are done.
        final CountDownLatch done = new CountDownLatch(1);
        // The barrier's supplier returns "", so the listener hears nothing from it; it only
        // releases the latch.
        manager.registerConfig("boneKitBarrier", 3, () -> {
            done.countDown();
            return "";
        }, listener);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The last fetch's result is posted to the main looper, so it must run before told is
        // read.
        shadowOf(getMainLooper()).idle();

        // One fetch at registration plus three returns to the front: 1 + 3 = 4.
        assertEquals(4, requests.get());
        assertEquals("[v1@main, v2@main]", told.toString());
        assertEquals("v2", manager.getConfig("boneKitTest"));
    }

    /**
     * Polls every 20 ms, idling the main looper before each sleep so posted callbacks run; after
     * 20 seconds fail throws and ends the loop.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
