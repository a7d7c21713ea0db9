package com.aliyun.alink.alirn.preload;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance.PerformanceTrackerModule;
import com.aliyun.alink.business.acache.AOfflinePackage;
import com.aliyun.alink.sdk.alirn.LoadTracker;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapper;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapperFactory;
import com.aliyun.alink.sdk.alirn.ReadyCallback;
import com.aliyun.alink.sdk.alirn.RnUtils;
import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' side of the RN runtime (not a test): waits for the app's start, joins the runtime as
 * a business package (to see each new instance's context) and as the user tracker, and plays JS's
 * part of a pre-rendered instance (onBoneWillRender).
 */
public class RnTestSupport {
    /**
     * Both bundles are expected in the preset offline package; tests check loaded scripts against
     * offlineFile of these URLs, not against the URLs.
     */
    public static final String BASE = "https://cdn.example/market/h5/release/bone-base/base.android.js";
    public static final String LIGHT = "https://cdn.example/market/h5/release/light/index.android.js";
    /** While true, every new instance's bone says it will render, as its JS would. */
    public static volatile boolean playJs = true;
    /**
     * Filled by the package added in settle, one entry per instance context in build order;
     * waitFor reads it by index while the runtime may still be adding.
     */
    public static final List<ReactApplicationContext> contexts = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> tracked = new CopyOnWriteArrayList<>();
    /**
     * Shared by all Waiters, so at orders answers across callers, not just within one.
     */
    static final AtomicInteger seq = new AtomicInteger();
    /**
     * Index of the first context whose bone has not yet been told it will render; it only grows,
     * so each context is released once.
     */
    static int released;
    /**
     * The package is added only once while this flag holds; a second one would add every context
     * twice.
     */
    static boolean joined;

    /** Waits for the preset package and for the build BoneKitSDK.init started, then joins. */
    public static void settle() throws Exception {
        // A test may have switched JS's part off; each test starts with it on.
        playJs = true;
        // Start is over when the base bundle is on disk, preloading has logged begin and no pool
        // build is left running.
        waitFor("app start", () -> RnUtils.isFileAvailable(offlineFile(BASE))
                && LoadTracker.getPreloadStats().getTimestamps().containsKey("begin") && poolIdle(), 40000);
        if (!joined) {
            joined = true;
            RNGlobalConfig.getBizPackageHolder().addPackage(new LazyReactPackage() {
                public List<ModuleSpec> getNativeModules(ReactApplicationContext context) {
                    contexts.add(context);
                    return Collections.emptyList();
                }
                public List<Class<? extends JavaScriptModule>> createJSModules() {
                    return Collections.emptyList();
                }
                public List<ModuleSpec> getViewManagers(ReactApplicationContext context) {
                    return Collections.emptyList();
                }
                public ReactModuleInfoProvider getReactModuleInfoProvider() {
                    return null;
                }
            });
        }
        // Installed on every settle, then cleared, so entries from the app's start never reach a
        // test.
        RNGlobalConfig.getUserTrackerHolder().setUserTracker(tracked::add);
        tracked.clear();
    }

    /** After a test: lets the pool's build end in this test's looper. */
    public static void drain() throws Exception {
        playJs = true;
        waitFor("the pool's build", RnTestSupport::poolIdle, 30000);
    }

    /** No build runs or waits (checked twice, 50 ms apart), and the last one's answer reached the pool. */
    static boolean poolIdle() {
        try {
            // The executor is private to ReactInstanceWrapperFactory and read here from the pool's
            // preloader.
            Field field = ReactInstanceWrapperFactory.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(ReactInstanceManagerWrapperPool.getInstance().preloader);
            // A build that ends posts to the main looper, which may queue the next one; idling
            // between two checks lets that show before idle is declared.
            for (int check = 0; check < 2; check++) {
                if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                    return false;
                }
                shadowOf(getMainLooper()).idle();
                Thread.sleep(50);
            }
            return true;
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Unchecked, so poolIdle can serve as waitFor's BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    public static String offlineFile(String url) {
        return AOfflinePackage.instance(RuntimeEnvironment.getApplication()).getFilePath(url);
    }

    /** Runs the main looper (and JS's part) until done, failing after ms. */
    public static void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
        // A wall-clock deadline; with ms 0 the loop still makes one full pass before it can fail.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(getMainLooper()).idle();
            // Contexts built while playJs was false wait here and are released in order once it is
            // true again.
            while (playJs && released < contexts.size()) {
                contexts.get(released++).getNativeModule(PerformanceTrackerModule.class)
                        .onBoneWillRender(Arguments.createMap());
            }
            // Checked after the looper and JS's part ran, so a condition either of them meets
            // counts at once.
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is tested only after done, so a pass that ends on time is never failed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** An instance from the app's pool, as a page asks for one. */
    public static ReactInstanceWrapper take() throws InterruptedException {
        final Waiter waiter = new Waiter();
        ReactInstanceManagerWrapperPool.getInstance().getReactInstanceManagerWrapperAsync(waiter);
        // The answer may be posted to the main looper, which waitFor keeps idling.
        waitFor("an instance", () -> waiter.wrapper != null, 30000);
        return waiter.wrapper;
    }

    public static ReactContext context(ReactInstanceWrapper wrapper) {
        return wrapper.getReactInstanceManager().getCurrentReactContext();
    }

    public static CatalystInstanceImpl catalyst(ReactContext context) {
        return (CatalystInstanceImpl) context.getCatalystInstance();
    }

    /** A caller waiting for an instance; at tells the order of the answers. */
    public static class Waiter implements ReadyCallback {
        public volatile ReactInstanceWrapper wrapper;
        /**
         * Stays -1 unless onLoadFailed was called.
         */
        public volatile int code = -1;
        public int at;

        public void onLoaded(ReactInstanceWrapper wrapper) {
            // at is written before the volatile wrapper, so a thread that sees wrapper set also
            // sees at.
            at = seq.incrementAndGet();
            this.wrapper = wrapper;
        }

        public void onLoadFailed(int code, String message, Exception e) {
            at = seq.incrementAndGet();
            this.code = code;
        }
    }
}
