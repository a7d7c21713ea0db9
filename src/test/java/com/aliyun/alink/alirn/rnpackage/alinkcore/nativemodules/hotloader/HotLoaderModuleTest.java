/*
 * Drives HotLoaderModule inside an instance taken from the app's pool through RnTestSupport's
 * settle and take. The JS entry, loadBundle, checks its arguments and answers through a callback,
 * and it never reports to the native LoadCallback. The native entry, loadComponent, reports
 * "start" and then a status to that callback: success, no_network, or other for failed downloads
 * and URLs that name no file. Local sockets and an HttpServer produce the failures. drain after
 * each test lets the pool's build finish.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader;

import static com.aliyun.alink.alirn.preload.RnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aliyun.alink.sdk.alirn.LoadCallback;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapper;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotLoaderModuleTest {
    static final String OUTLET = "https://cdn.example/market/h5/release/outlet/index.android.js";

    /** A native caller's LoadCallback: "start" for onBundleLoadStart, then the status of onBundleLoadCompleted. */
    static class Results implements LoadCallback {
        final List<String> seen = new CopyOnWriteArrayList<>();

        public void onBundleLoadStart(String bundleUrl) {
            seen.add("start " + bundleUrl);
        }

        public void onBundleLoadCompleted(String bundleUrl, String status, Exception error) {
            seen.add(status + (error == null ? "" : " " + error.getClass().getSimpleName()));
        }
    }

    @After
    public void drainPool() throws Exception {
        // Lets the pool's build end within this test's looper, so it does not carry into the next
        // test.
        drain();
    }

    @Test
    public void loadBundleFromJsChecksItsArgumentsAndLoadsWithoutANativeListener() throws Exception {
        settle();
        ReactInstanceWrapper wrapper = take();
        HotLoaderModule loader = context(wrapper).getNativeModule(HotLoaderModule.class);
        final ReadableMap[] answer = new ReadableMap[1];
        WritableNativeMap params = new WritableNativeMap();
        // answer[0] is read right after, with no looper run, so the callback is expected to answer
        // during the call.
        loader.loadBundle(params, args -> answer[0] = (ReadableMap) args[0]);
        assertEquals("failed need bundleUrl", answer[0].getString("result") + " " + answer[0].getString("message"));
        // A number under bundleUrl is rejected with its own message.
        params.putDouble("bundleUrl", 1);
        loader.loadBundle(params, args -> answer[0] = (ReadableMap) args[0]);
        assertEquals("bundleUrl must be String", answer[0].getString("message"));

        Results left = new Results();
        loader.setHotLoadListener(left);
        params.putString("bundleUrl", OUTLET);
        loader.loadBundle(params, args -> answer[0] = (ReadableMap) args[0]);
        assertEquals("success start loading", answer[0].getString("result") + " " + answer[0].getString("message"));
        // A load counts as done once its offline file path shows up among the catalyst's loaded
        // scripts.
        waitFor("the outlet bundle", () -> catalyst(context(wrapper)).getLoadedScripts().contains(offlineFile(OUTLET)), 20000);
        // An always-true condition with 0 ms runs the looper once more, so any late callback to
        // left would have arrived before the check.
        waitFor("nothing", () -> true, 0);
        assertTrue(left.seen.isEmpty());

        // three loads while the first still waits for its download: all are taken
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            params.putString("bundleUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/slow/index.android.js");
            for (int i = 0; i < 3; i++) {
                loader.loadBundle(params, args -> answer[0] = (ReadableMap) args[0]);
            }
        }
        // The loop overwrites answer[0], so this checks the third call: a load requested while
        // another is still waiting still answers "start loading".
        assertEquals("start loading", answer[0].getString("message"));

        wrapper.destroy();
        // Once the wrapper is destroyed, loadBundle answers that the catalyst is not ready and
        // starts nothing.
        loader.loadBundle(params, args -> answer[0] = (ReadableMap) args[0]);
        assertEquals("catalyst instance is not ready", answer[0].getString("message"));
    }

    @Test
    public void loadComponentReportsSuccessNoNetworkAndOtherToTheLoadCallback() throws Exception {
        settle();
        ReactInstanceWrapper wrapper = take();
        HotLoaderModule loader = context(wrapper).getNativeModule(HotLoaderModule.class);
        Results results = new Results();
        loader.setHotLoadListener(results);
        loader.loadComponent(LIGHT);
        waitFor("a result", () -> results.seen.size() == 2, 20000);
        assertEquals("[start " + LIGHT + ", success]", results.seen.toString());
        // LIGHT was loaded from its offline file.
        assertTrue(catalyst(context(wrapper)).getLoadedScripts().contains(offlineFile(LIGHT)));

        // not cached and no network
        ConnectivityManager connectivity = (ConnectivityManager) context(wrapper)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With the network cleared, a URL that is not cached (outlet replaced by none) ends in
        // no_network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        results.seen.clear();
        loader.loadComponent(OUTLET.replace("outlet", "none"));
        waitFor("a result", () -> results.seen.size() == 2, 20000);
        assertEquals("no_network", results.seen.get(1));

        // not cached, and the download fails
        shadowOf(connectivity).setActiveNetworkInfo(network);
        int closedPort;
        // Binds a free port and closes it when the try block ends, so connections to closedPort
        // are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        results.seen.clear();
        loader.loadComponent("http://127.0.0.1:" + closedPort + "/none/index.android.js");
        waitFor("a result", () -> results.seen.size() == 2, 20000);
        // A refused connection gives "other" followed by the exception's class name, which also
        // serves as the failure message.
        assertTrue(results.seen.get(1), results.seen.get(1).startsWith("other "));

        // the server answers 404, or the URL names no file
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404 with a small HTML body.
        server.createContext("/", exchange -> {
            byte[] page = "<h1>Not Found</h1>".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        results.seen.clear();
        loader.loadComponent("http://127.0.0.1:" + server.getAddress().getPort() + "/gone/index.android.js");
        waitFor("a result", () -> results.seen.size() == 2, 20000);
        server.stop(0);
        assertTrue(results.seen.get(1), results.seen.get(1).startsWith("other "));
        results.seen.clear();
        // A URL with no file path gives a bare "other", meaning the callback got no exception.
        loader.loadComponent("https://cdn.example");
        waitFor("a result", () -> results.seen.size() == 2, 20000);
        assertEquals("other", results.seen.get(1));
        // None of the failed loads added a script; the count stays where it was after LIGHT's
        // load.
        assertEquals(2, catalyst(context(wrapper)).getLoadedScripts().size());
    }
}
