/*
 * Tests ReactInstanceManagerWrapperPool under Robolectric: preloading and serving instances,
 * downloading an uncached base bundle, failure codes and timeouts, reuse of recycled instances by
 * biz URL, low-memory handling, and the checks made by initialize. Most tests use the process-wide
 * singleton pool, so its state carries from one test to the next. Tests that need their own limits
 * make a new pool and initialize it through config. Helpers such as settle, take, waitFor, the
 * contexts list and the playJs switch come in by static import from RnTestSupport.
 */
package com.aliyun.alink.alirn.preload;

import static com.aliyun.alink.alirn.preload.RnTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.aliyun.alink.sdk.alirn.LoadTracker;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapper;
import com.aliyun.alink.sdk.alirn.WrapperState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ReactInstanceManagerWrapperPoolTest {
    /**
     * Page JSON whose akpt field becomes the akpt=0 query part of each biz URL, as the recycling
     * test checks.
     */
    static final String PAGE = "{\"akpt\":\"0\"}";
    final ReactInstanceManagerWrapperPool pool = ReactInstanceManagerWrapperPool.getInstance();

    /**
     * The singleton pool keeps its instances between tests, so drain runs after every one.
     */
    @After
    public void drainPool() throws Exception {
        drain();
    }

    @Test
    public void preloadsTheBaseBundleFromTheOfflineCacheAndServesItOnceTheBoneWillRender() throws Exception {
        settle();
        playJs = false;
        pool.getReactInstanceManagerWrapper(); // a ready one, if any, is not what this waits for
        // Counts the contexts made before the async request; a larger count shows that a new
        // instance was built for it.
        int before = contexts.size();
        Waiter waiter = new Waiter();
        pool.getReactInstanceManagerWrapperAsync(waiter);
        // The wait ends only once there is a fresh context and a render timestamp in the preload
        // stats, which shows the pre-render ran while JS was held back.
        waitFor("the pre-render", () -> contexts.size() > before
                && LoadTracker.getPreloadStats().getTimestamps().containsKey("render"), 20000);
        // The short pause gives an early, wrong serving time to happen before the null check.
        Thread.sleep(300);
        waitFor("nothing", () -> true, 0);
        assertNull("served before JS said the bone will render", waiter.wrapper);

        // Once JS runs again, the same waiter gets the pre-rendered instance, loaded from the
        // offline copy of the base bundle alone.
        playJs = true;
        waitFor("the caller served", () -> waiter.wrapper != null, 20000);
        ReactInstanceWrapper got = waiter.wrapper;
        assertEquals(WrapperState.BaseRendered, got.getState());
        assertEquals("Bone", got.getRootView().getJSModuleName());
        assertEquals(Arrays.asList(offlineFile(BASE)), catalyst(context(got)).getLoadedScripts());

        // the pool builds one more for its ready list; a plain get takes that one
        waitFor("the refill", () -> !pool.readyInstances.isEmpty(), 20000);
        ReactInstanceWrapper next = pool.getReactInstanceManagerWrapper();
        assertNotSame(got, next);
        // A wrapper handed out by a plain get counts as active and keeps its context.
        assertTrue(next.isContextActive() && pool.activeInstances.contains(next));
    }

    @Test
    public void downloadsAnUncachedBaseBundleAndAFailedBuildFailsEveryWaitingCallerAndDestroysItsInstance() throws Exception {
        settle();
        // Until serve is set, each request blocks on gate and is then closed with no response, so
        // the first download stays pending while a and b queue up.
        final CountDownLatch gate = new CountDownLatch(1);
        final AtomicInteger hits = new AtomicInteger();
        final AtomicBoolean serve = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (!serve.get()) {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
                exchange.close(); // dropped without an answer
                return;
            }
            byte[] body = "/* remote base */".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ReactInstanceManagerWrapperPool own = new ReactInstanceManagerWrapperPool();
            // Minimum 1, maximum 3, pre-render on, reuse off; the bundle URL points at the local
            // server, so this base bundle has no offline copy.
            own.initialize(RuntimeEnvironment.getApplication(), config("http://127.0.0.1:"
                    + server.getAddress().getPort() + "/remote/base.android.js", 1, 3, true, false));
            waitFor("the download", () -> hits.get() > 0, 20000);
            Waiter a = new Waiter(), b = new Waiter(), c = new Waiter(), d = new Waiter(), e = new Waiter();
            own.getReactInstanceManagerWrapperAsync(a);
            own.getReactInstanceManagerWrapperAsync(b);
            gate.countDown();
            // Releasing the gate drops the pending download; both queued callers fail with code 2,
            // and the tracker records a bone_bundle_error event.
            waitFor("a's and b's failure", () -> a.code >= 0 && b.code >= 0, 20000);
            assertEquals(2, a.code);
            assertEquals(2, b.code);
            assertTrue(tracked.stream().anyMatch(t -> "bone_bundle_error".equals(t.get("ARG1"))));

            // the next build downloads, but JS never says the bone will render: code 3 after 10 s,
            // and the instance it made is destroyed
            serve.set(true);
            playJs = false;
            own.getReactInstanceManagerWrapperAsync(c);
            // The 30 s wait leaves room for the 10 s limit that the build must reach before c
            // fails.
            waitFor("c's failure", () -> c.code >= 0, 30000);
            assertEquals(3, c.code);
            assertFalse(contexts.get(contexts.size() - 1).hasActiveCatalystInstance());

            playJs = true;
            own.getReactInstanceManagerWrapperAsync(d);
            own.getReactInstanceManagerWrapperAsync(e);
            waitFor("d and e served", () -> d.wrapper != null && e.wrapper != null, 30000);
            // The at field records when each waiter was served, so d, which was queued first, must
            // come before e.
            assertTrue("first come, first served", d.at < e.at);
            // The loaded script is a downloaded file whose content is the body the server sent.
            String script = catalyst(context(d.wrapper)).getLoadedScripts().get(0);
            assertEquals("/* remote base */", new String(Files.readAllBytes(new File(script).toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBuildWhoseContextCameAfterTenSecondsDestroysIt() throws Exception {
        settle();
        int before = contexts.size();
        // A separate pool with one instance and no pre-render, so initialize starts a build of its
        // own.
        new ReactInstanceManagerWrapperPool().initialize(RuntimeEnvironment.getApplication(), config(BASE, 1, 1, false, false));
        Thread.sleep(12000); // the main thread makes no context meanwhile
        waitFor("the late context", () -> contexts.size() > before, 20000);
        // contexts.get(before) is the first context made after initialize, the one that came too
        // late.
        assertFalse(contexts.get(before).hasActiveCatalystInstance());
    }

    @Test
    public void recycledInstancesAreReusedByTheirFullBizUrlOnePerUrlAndOldestEvictedPastMax() throws Exception {
        settle();
        // Advancing the clock 31 s lets any 30 s low-memory block left on the shared pool by an
        // earlier test lapse, so recycle keeps instances here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        waitFor("a ready one", () -> !pool.readyInstances.isEmpty(), 20000);
        ReactInstanceWrapper a = take(), b = take(), c = take(), d = take(), e = take(), web = take();
        a.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"1\"}");
        b.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"1\"}");
        c.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"2\"}");
        d.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"3\"}");
        e.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"4\"}");
        // The biz URL joins the page JSON and the params JSON as a query: akpt from PAGE, then
        // uuid.
        assertEquals(LIGHT + "?akpt=0&uuid=1", a.getBizUrl());

        pool.recycle(a);
        pool.recycle(b); // the same biz URL: b replaces a
        // The replaced instance loses its context and leaves the active set.
        assertFalse(a.isContextActive() || pool.activeInstances.contains(a));
        assertEquals(Arrays.asList(b), pool.reusableInstances);
        pool.recycle(c);
        pool.recycle(d);
        pool.recycle(e); // four past max three: the oldest goes
        assertFalse(b.isContextActive());
        // Eviction follows recycle order, so b, the oldest, goes and c, d, e remain.
        assertEquals(Arrays.asList(c, d, e), pool.reusableInstances);

        // a page holding a WebView anywhere is not kept
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        inner.addView(new WebView(RuntimeEnvironment.getApplication()));
        web.getRootView().addView(inner);
        web.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"5\"}");
        pool.recycle(web);
        assertFalse(web.isContextActive());

        // A get with a kept biz URL returns that instance and removes it from the list; a get with
        // no match gives another instance and leaves c and e kept.
        assertSame(d, pool.getReactInstanceManagerWrapper(LIGHT, PAGE, "{\"uuid\":\"3\"}"));
        ReactInstanceWrapper other = pool.getReactInstanceManagerWrapper(LIGHT, PAGE, "{\"uuid\":\"9\"}");
        assertTrue(other != c && other != e);
        assertEquals(Arrays.asList(c, e), pool.reusableInstances);
    }

    @Test
    public void lowMemoryDropsKeptInstancesAndBlocksRecyclingFor30sAndClearInstancesDropsThem() throws Exception {
        settle();
        // The same clock step as in the reuse test, for the same reason.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        ReactInstanceWrapper a = take(), b = take(), c = take();
        a.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"1\"}");
        b.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"2\"}");
        c.onBizLoaded(LIGHT, PAGE, "{\"uuid\":\"3\"}");
        pool.recycle(a);
        // onLowMemory destroys every kept instance and empties the list.
        pool.onLowMemory();
        assertFalse(a.isContextActive());
        assertTrue(pool.reusableInstances.isEmpty());
        pool.recycle(b); // within 30 s of the low memory
        assertFalse(b.isContextActive());
        assertTrue(pool.reusableInstances.isEmpty());

        // After another 31 s the block has lapsed, and c is kept.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        pool.recycle(c);
        assertEquals(Arrays.asList(c), pool.reusableInstances);
        // clearInstances destroys the kept instances just as low memory does.
        pool.clearInstances();
        assertFalse(c.isContextActive());
        assertTrue(pool.reusableInstances.isEmpty());
    }

    @Test
    public void initializeChecksLimitsAndThatReuseHasPreRender() {
        Application app = RuntimeEnvironment.getApplication();
        // The rejected min/max pairs probe a zero minimum, a minimum of four, a minimum above the
        // maximum, and a maximum of six; the accepted pairs 3/5 and 1/1 below mark the edges.
        int[][] rejected = {{0, 1}, {4, 5}, {3, 2}, {1, 6}};
        for (int[] limits : rejected) {
            ReactInstanceManagerWrapperPool own = new ReactInstanceManagerWrapperPool();
            own.initialize(app, config(BASE, limits[0], limits[1], true, true));
            assertFalse(Arrays.toString(limits), own.isEnable());
        }
        ReactInstanceManagerWrapperPool own = new ReactInstanceManagerWrapperPool();
        own.initialize(app, config(BASE, 1, 3, false, true));
        assertFalse("reuse without pre-render", own.isEnable());
        own.initialize(app, config("", 1, 3, false, false));
        assertFalse(own.isEnable());
        // a rejected call leaves the pool open for a valid one, which is final
        PreloadConfiguration valid = config(BASE, 3, 5, false, false);
        own.initialize(app, valid);
        assertTrue(own.isEnable());
        own.initialize(app, config(BASE, 1, 1, false, false));
        // assertSame shows that the pool holds the very configuration object passed first; the
        // later call did not replace it.
        assertSame(valid, own.configuration);
        ReactInstanceManagerWrapperPool edge = new ReactInstanceManagerWrapperPool();
        // A minimum and maximum of 1 with both pre-render and reuse pass, so reuse is allowed once
        // pre-render is on.
        edge.initialize(app, config(BASE, 1, 1, true, true));
        assertTrue(edge.isEnable());
    }

    /**
     * Builds a PreloadConfiguration from fixed values; the module name is always Bone, which the
     * first test checks on the served root view.
     */
    static PreloadConfiguration config(final String url, final int min, final int max,
                                       final boolean preRender, final boolean reuse) {
        return new PreloadConfiguration() {
            public int getMinInstanceNumber() {
                return min;
            }
            public int getMaxInstanceNumber() {
                return max;
            }
            public String getBundleUrl() {
                return url;
            }
            public String getModuleName() {
                return "Bone";
            }
            public boolean isPreRenderEnable() {
                return preRender;
            }
            public boolean isReuseEnable() {
                return reuse;
            }
        };
    }
}
