/*
 * Tests the offline package cache end to end under Robolectric. Configs go in through
 * notifyUpdate, zips come from a loopback HTTP server, and results are checked through lookups,
 * files under the cache folder, and recorded track and hit events. setUp empties the cache folder,
 * rebuilds the cache singletons through start, clears events, and starts a server. The server
 * records each requested path, serves bytes from the served map, and holds any /slow/ path until
 * the slow latch opens. Background work is awaited by polling with waitFor, which also idles the
 * main looper so posted callbacks run. tearDown opens the latch before stopping the server, so no
 * handler thread stays blocked.
 */
package com.aliyun.alink.business.acache;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.acache.ocache.OCache;
import com.aliyun.alink.business.acache.ocache.OCacheEntry;
import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.InputStreamTool;
import com.aliyun.alink.business.acache.ocache.utils.VersionTool;
import com.aliyun.alink.business.ut.ATrack;
import com.aliyun.alink.business.ut.UTBusiness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AOfflinePackageTest {

    /**
     * PREFIX is the URL prefix the preset packages answer to. BASE_URL is a file that the first
     * test finds under bone-market/1.0.0/bone-base.
     */
    static final String PREFIX = "https://cdn.example/market/h5/release/";
    static final String BASE_URL = PREFIX + "bone-base/base.android.js";

    Application app;
    File root;
    IOfflinePackage pkg;
    HttpServer server;
    String base;
    /**
     * Maps a request path to its response body; a path with no entry gets a 404. It is a
     * concurrent map because the test thread writes it while server threads read it.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every requested path in arrival order, appended from server threads. Tests count "/web.zip"
     * in it to tell whether a download ran again.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One-shot gate for "/slow/" paths, opened by a test or by tearDown.
     */
    final CountDownLatch slow = new CountDownLatch(1);
    /**
     * A cached pool, so a request blocked on the slow latch does not hold up the requests behind
     * it.
     */
    final ExecutorService serverThreads = Executors.newCachedThreadPool();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(app.getCacheDir(), "ocache");
        // The folder is removed before start, so the index read at start sees nothing left by an
        // earlier test.
        new FileTool().delete(root);
        // This sets pkg and waits until the fresh cache has read its index.
        start();
        ATrack.clearEvents();
        UTBusiness.clearEvents();
        // Some tests switch the cache off; they restore the flag in finally, and setting it here
        // as well keeps each test starting switched on.
        AOfflinePackageConfig.enable = true;

        // Port 0 lets the system pick a free port; base is built from the chosen port once the
        // server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            if (path.startsWith("/slow/")) {
                // This blocks the handler thread for up to 20 seconds or until the latch opens,
                // which keeps the zip download in flight.
                await(slow);
            }
            byte[] body = served.get(path);
            // A length of -1 sends the 404 with no body; for 200 the exact body length is declared
            // before writing.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The latch is opened first, so any handler still waiting returns before the server and
        // its threads are stopped.
        slow.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    // The preset config installs the package from the assets zip; lookups by URL and by
    // module/file; snapshot, description, destroy.
    @Test
    public void presetPackageIsInstalledLookedUpAndDestroyed() throws Exception {
        // The preset config is read from the assets. Installing runs in the background, so the
        // next line polls until a lookup succeeds.
        new AOfflinePackage().notifyUpdate(presetPackages());
        waitFor(() -> pkg.getFilePath(BASE_URL) != null);
        // The query string plays no part in the lookup: "?boneId=1" still resolves to the same
        // file.
        String path = pkg.getFilePath(BASE_URL + "?boneId=1");
        // Installed files sit at root/module/version/ followed by the path below the URL prefix.
        assertTrue(path, path.endsWith("ocache/bone-market/1.0.0/bone-base/base.android.js"));
        assertEquals(readFile(path), read(pkg.get(BASE_URL)));
        // A module lookup takes the file with or without a leading slash: getFilePath is given
        // "light/…" and get is given "/light/…".
        assertEquals(readFile(pkg.getFilePath("bone-market", "light/index.android.js")),
                read(pkg.get("bone-market", "/light/index.android.js")));
        // The http form of the https prefix still resolves, so the scheme is not part of the
        // match.
        assertNotNull(pkg.get("http://cdn.example/market/h5/release/outlet/index.android.js"));
        // Each lookup sends one hit event, and hitEvent reads the latest. A success and the two
        // failure kinds ("no file", "no module") are told apart by its args.
        assertTrue(hitEvent().contains("\"result\":\"success\""));
        assertNull(pkg.getFilePath("bone-market", "none.js"));
        assertTrue(hitEvent().contains("no file"));
        assertNull(pkg.get("https://other.example/x.js"));
        assertTrue(hitEvent().contains("no module"));

        ATrack.Event end = updateEnd();
        assertEquals("success", end.properties.getProperty("result"));
        // updateList maps each item id to its version: item 1 at 1.0.0.
        assertEquals("{\"1\":\"1.0.0\"}", end.properties.getProperty("updateList"));
        assertEquals("Ready", new AOfflinePackage().getUpdateStatus());
        // After unzipping, the zip is removed and only the index file "i" + version is kept beside
        // the version folder.
        assertFalse(new File(root, "bone-market/1.0.0.zip").exists());
        assertTrue(new File(root, "bone-market/i1.0.0").isFile());

        List<OCacheEntry> entries = new AOfflinePackage().snapshot();
        assertEquals(1, entries.size());
        assertTrue(entries.get(0).name.equals("bone-market") && entries.get(0).available());
        assertEquals("1.0.0", new AOfflinePackage().getDescription().get(1));

        // destroy empties the snapshot, makes lookups return null and leaves the root folder with
        // no entries.
        new AOfflinePackage().destroy();
        assertTrue(new AOfflinePackage().snapshot().isEmpty());
        assertNull(pkg.getFilePath(BASE_URL));
        assertEquals(0, root.list().length);
    }

    // A zip from the network failing its md5 is deleted and the config retried ten minutes
    // later; a zip that does not unzip fails its update and leaves installed packages alone.
    @Test
    public void httpUpdateChecksMd5AndUnzipAndRetries() throws Exception {
        final String web = base + "/web/";
        byte[] good = zip("index.js", "web index");
        // The body differs from good, so it cannot match the md5 that the config gives for good.
        served.put("/web.zip", "not the zip it should be".getBytes(UTF_8));
        new AOfflinePackage().notifyUpdate(config("c1", 2, "web", base + "/web.zip", md5(good), web));
        ATrack.Event end = updateEnd();
        assertEquals("failed", end.properties.getProperty("result"));
        assertEquals("download:md5 verify failed", end.properties.getProperty("errMsg"));
        // A failed item is still listed in updateList.
        assertEquals("{\"2\":\"1.0.0\"}", end.properties.getProperty("updateList"));
        assertNull(pkg.getFilePath(web + "index.js"));
        // The zip that failed its md5 is not left on disk.
        assertFalse(new File(root, "web/1.0.0.zip").exists());

        served.put("/web.zip", good);
        ATrack.clearEvents();
        // Advancing the shadow clock by ten minutes makes the delayed retry due; waitFor idles the
        // main looper, so it runs.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        waitFor(() -> pkg.getFilePath(web + "index.js") != null);
        // the retry's own end is in before the next update's events are cleared
        assertEquals("success", updateEnd().properties.getProperty("result"));
        assertEquals("web index", read(pkg.get(web + "index.js")));
        // Two downloads: the one that failed its md5 and the retry.
        assertEquals(2, Collections.frequency(requests, "/web.zip"));

        // It begins like a zip file but cannot be unzipped, and its md5 is correct, so it fails at
        // unzip rather than at the md5 check.
        byte[] broken = "PK but not a zip".getBytes(UTF_8);
        served.put("/broken.zip", broken);
        // The second config carries the already installed web item again plus a broken item with
        // id 3.
        JSONObject two = JSON.parseObject(config("c2", 2, "web", base + "/web.zip", md5(good), web));
        two.getJSONArray("items").add(JSON.parseObject(config("x", 3, "broken", base + "/broken.zip",
                md5(broken), base + "/broken/")).getJSONArray("items").get(0));
        ATrack.clearEvents();
        new AOfflinePackage().notifyUpdate(two.toJSONString());
        end = updateEnd();
        assertEquals("unzip:failed", end.properties.getProperty("errMsg"));
        assertNull(pkg.getFilePath("broken", "index.js"));
        assertEquals("web index", read(pkg.get("web", "index.js")));
        // Still two requests: web 1.0.0 is installed, so it is not downloaded again.
        assertEquals(2, Collections.frequency(requests, "/web.zip"));
    }

    // getAsync: a hit, a download, a missing file, an unknown module, and a cancel while queued,
    // each with its status changes (old, new); switched off, lookups fail at once.
    @Test
    public void getAsyncReportsStatusesAndCancels() throws Exception {
        new AOfflinePackage().notifyUpdate(presetPackages());
        waitFor(() -> pkg.getFilePath(BASE_URL) != null);
        served.put("/remote.js", "remote".getBytes(UTF_8));
        // Both workers of the cache wait, so the status listeners below are set before any of
        // these requests starts.
        final CountDownLatch release = new CountDownLatch(1);
        // Unknown module "blocker" fails, and its onFailed blocks on release. With two of them,
        // both workers stay busy until release opens.
        for (int i = 0; i < 2; i++) {
            pkg.getAsync("blocker", "x.js", new Rec() {
                @Override
                public void onFailed() {
                    await(release);
                }
            });
        }
        Rec hit = new Rec(), cancelled = new Rec(), download = new Rec(), missing = new Rec(), noModule = new Rec();
        pkg.getAsync("bone-market", "/light/index.android.js", hit).setOnStatusListener(hit);
        // This ticket is cancelled while it is queued, so it only reports 0>6 and never gets a
        // result.
        pkg.getAsync(BASE_URL, cancelled).setOnStatusListener(cancelled).cancel();
        pkg.getAsync(base + "/remote.js", download).setOnStatusListener(download);
        pkg.getAsync(base + "/missing.js", missing).setOnStatusListener(missing);
        pkg.getAsync("unknown", "a.js", noModule).setOnStatusListener(noModule);
        release.countDown();
        // A cancelled ticket never sets result, so the wait also accepts its 0>6 status.
        for (final Rec r : new Rec[]{hit, cancelled, download, missing, noModule}) {
            waitFor(() -> r.result != null || r.statuses.contains("0>6"));
        }
        // Statuses are recorded as old>new. A hit goes straight from 1 to 2, while both remote
        // cases pass through 3 before they end.
        assertEquals("[0>1, 1>2]", hit.statuses.toString());
        assertEquals(readFile(pkg.getFilePath("bone-market", "light/index.android.js")), hit.result);
        assertEquals("[0>6]", cancelled.statuses.toString());
        assertNull(cancelled.result);
        assertEquals("[0>1, 1>3, 3>4]", download.statuses.toString());
        assertEquals("remote", download.result);
        assertEquals("[0>1, 1>3, 3>5]", missing.statuses.toString());
        assertEquals("failed", missing.result);
        assertEquals("[0>1, 1>5]", noModule.statuses.toString());
        assertEquals("failed", noModule.result);

        // Switched off, get and getFilePath return null and getAsync calls onFailed before it
        // returns. off.result is checked with no waiting.
        AOfflinePackageConfig.enable = false;
        try {
            assertNull(pkg.get(BASE_URL));
            assertNull(pkg.getFilePath("bone-market", "light/index.android.js"));
            Rec off = new Rec();
            pkg.getAsync(BASE_URL, off);
            assertEquals("failed", off.result);
        } finally {
            AOfflinePackageConfig.enable = true;
        }
    }

    // At start the index is read back from disk: a ready version's folder is used, an older
    // version is removed, and the folder of an unfinished one is deleted.
    @Test
    public void indexIsRestoredFromDiskAtStart() throws Exception {
        new AOfflinePackage().notifyUpdate(presetPackages());
        waitFor(() -> pkg.getFilePath(BASE_URL) != null);
        // An older but ready version of bone-market beside the installed 1.0.0, and a newer
        // version of another module whose index says it is not ready.
        writeVersion("bone-market", "0.9.0", true);
        writeVersion("half", "2.0.0", false);

        // A second start stands for a new process: the index is read back from the files that were
        // just written.
        start();
        waitFor(() -> pkg.getFilePath(BASE_URL) != null);
        assertNotNull(pkg.get("bone-market", "outlet/index.android.js"));
        assertFalse(new File(root, "bone-market/0.9.0").exists());
        assertFalse(new File(root, "bone-market/i0.9.0").exists());
        assertFalse(new File(root, "half/2.0.0").exists());
        assertNull(pkg.getFilePath("half", "a.js"));
        assertEquals("1.0.0", new AOfflinePackage().getDescription().get(1));
    }

    // A config arriving during an update waits; of several waiting, only the latest runs next.
    @Test
    public void configsArrivingDuringAnUpdateWaitAndOnlyTheLatestRuns() throws Exception {
        // Each module is served both behind the slow gate and directly.
        for (String m : new String[]{"a", "b", "c"}) {
            served.put("/slow/" + m + ".zip", zip("index.js", m));
            served.put("/" + m + ".zip", zip("index.js", m));
        }
        // The first config downloads from the slow path, so its update stays in progress until the
        // latch opens.
        new AOfflinePackage().notifyUpdate(config("w1", 1, "a", base + "/slow/a.zip",
                md5(served.get("/slow/a.zip")), base + "/a/"));
        // Waiting for the request makes sure w2 and w3 arrive while w1's update is still running.
        waitFor(() -> requests.contains("/slow/a.zip"));
        new AOfflinePackage().notifyUpdate(config("w2", 2, "b", base + "/b.zip", md5(served.get("/b.zip")), base + "/b/"));
        new AOfflinePackage().notifyUpdate(config("w3", 3, "c", base + "/c.zip", md5(served.get("/c.zip")), base + "/c/"));
        // When w1 ends, only w3, the latest waiting config, runs. b's zip is never requested and b
        // is never installed.
        slow.countDown();
        waitFor(() -> pkg.getFilePath(base + "/c/index.js") != null);
        assertEquals("a", read(pkg.get(base + "/a/index.js")));
        assertFalse(requests.contains("/b.zip"));
        assertNull(pkg.get("b", "index.js"));
        // The test ends only once the update queue has drained back to Ready.
        waitFor(() -> "Ready".equals(new AOfflinePackage().getUpdateStatus()));
    }

    // Remote >= local on the first three numeric parts; "-debug" ignored; empty local is older,
    // empty remote never newer.
    @Test
    public void versionToolComparesThreeNumericParts() {
        assertTrue(VersionTool.compare("1.10.0", "1.9.9"));
        assertTrue(VersionTool.compare("2.0.0", "2.0.0"));
        assertTrue(VersionTool.compare("2.0.1-debug", "2.0.1"));
        // Only the first three parts are compared, so the fourth parts 9 and 10 make no
        // difference.
        assertTrue(VersionTool.compare("1.0.0.9", "1.0.0.10"));
        assertFalse(VersionTool.compare("1.2.3", "1.3.0"));
        // Remote 0.9.9 is below 1.0.0 once "-debug" is dropped.
        assertFalse(VersionTool.compare("0.9.9", "1.0.0-debug"));
        // An empty local version counts as older than any remote.
        assertTrue(VersionTool.compare("0.0.1", ""));
        // A null remote is never newer.
        assertFalse(VersionTool.compare(null, "0.0.1"));
    }

    // A config the cache cannot apply (an installed package given without a version) ends its
    // update, so the config sent after it still runs.
    @Test
    public void configTheCacheCannotApplyEndsItsUpdate() throws Exception {
        new AOfflinePackage().notifyUpdate(presetPackages());
        waitFor(() -> "Ready".equals(new AOfflinePackage().getUpdateStatus()) && pkg.getFilePath(BASE_URL) != null);
        served.put("/web.zip", zip("index.js", "web index"));
        // This item for the installed module has no version and no zip, so the cache cannot apply
        // it. Its update must still end.
        new AOfflinePackage().notifyUpdate("{\"md5\":\"bad\",\"items\":[{\"id\":1,\"name\":\"bone-market\"}]}");
        new AOfflinePackage().notifyUpdate(config("c1", 2, "web", base + "/web.zip", md5(served.get("/web.zip")), base + "/web/"));
        // The web package appearing shows that the config sent after the bad one was run.
        waitFor(() -> pkg.getFilePath(base + "/web/index.js") != null);
    }

    // A getAsync hit by module and file is a success and sends its hit event.
    @Test
    public void getAsyncHitByModuleSendsItsHitEvent() throws Exception {
        new AOfflinePackage().notifyUpdate(presetPackages());
        waitFor(() -> pkg.getFilePath(BASE_URL) != null);
        // Events from the install are cleared, so the wait below sees only the event sent by this
        // getAsync.
        UTBusiness.clearEvents();
        pkg.getAsync("bone-market", "light/index.android.js", new Rec());
        waitFor(() -> !UTBusiness.getEvents().isEmpty());
        assertTrue(hitEvent().contains("\"result\":\"success\""));
    }

    // Switched off, getAsync still returns a ticket whose calls chain.
    @Test
    public void disabledTicketCallsChain() {
        AOfflinePackageConfig.enable = false;
        try {
            Rec off = new Rec();
            // setOnStatusListener and cancel each return a non-null ticket, so the calls chain
            // while the cache is off.
            assertNotNull(pkg.getAsync(BASE_URL, off).setOnStatusListener(off).cancel());
        } finally {
            AOfflinePackageConfig.enable = true;
        }
    }

    // A version with fewer than three parts or a part with letters compares without throwing: a
    // missing part counts as 0 and a part is read up to its first non-digit.
    @Test
    public void versionToolReadsShortAndLetteredVersions() {
        // "1.0" is padded to 1.0.0, which equals local, so the result is true.
        assertTrue(VersionTool.compare("1.0", "1.0.0"));
        // "1.2" reads as 1.2.0, which is below 1.2.1.
        assertFalse(VersionTool.compare("1.2", "1.2.1"));
        // "1-rc1" is read up to its first non-digit as 1, so 1.0.1 is compared with 1.0.0.
        assertTrue(VersionTool.compare("1.0.1-rc1", "1.0.0"));
    }

    // readAsString reads to the end, not only what available() reports at the start.
    @Test
    public void readAsStringReadsTheWholeStream() {
        // SequenceInputStream's available() reports only the current stream's two bytes. Reading
        // only that much would give "ab".
        InputStream in = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes(UTF_8)),
                new ByteArrayInputStream("cd".getBytes(UTF_8)));
        assertEquals("abcd", new InputStreamTool().readAsString(in));
    }

    /**
     * A fresh process: the offline cache's singletons are dropped and built again; waits for its
     * index to be read from disk.
     */
    void start() throws Exception {
        // Clearing these static fields through reflection makes the next instance call build new
        // singletons, as a fresh process would.
        for (Field f : new Field[]{OCache.class.getDeclaredField("instance"),
                AOfflinePackage.class.getDeclaredField("proxy")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // Logs pile up across starts within one test, so the count before this start is kept and
        // the wait is for one more "initialized" line.
        final long before = initLogs();
        pkg = AOfflinePackage.instance(app);
        waitFor(() -> initLogs() > before);
    }

    /**
     * Counts the "initialized" lines logged under the OCacheManager tag. Each one marks a cache
     * that has finished reading its index.
     */
    static long initLogs() {
        return ShadowLog.getLogsForTag("OCacheManager").stream()
                .filter(item -> item.msg.startsWith("initialized")).count();
    }

    /**
     * Reads preset/config.json from the assets and returns its "packages" object as a JSON string
     * in the form notifyUpdate takes.
     */
    String presetPackages() throws Exception {
        return JSON.parseObject(read(app.getAssets().open("preset/config.json")))
                .getJSONObject("packages").toJSONString();
    }

    /**
     * Builds a config with one item, always version 1.0.0 and isRequiredNew 0. For example,
     * config("c1", 2, "web", …) gives {"md5":"c1","items":[{"id":2,"name":"web",…}]}.
     */
    static String config(String md5, int id, String name, String zip, String zipMd5, String urlPrefix) {
        return "{\"md5\":\"" + md5 + "\",\"items\":[{\"id\":" + id + ",\"name\":\"" + name
                + "\",\"zip\":\"" + zip + "\",\"version\":\"1.0.0\",\"md5\":\"" + zipMd5
                + "\",\"urlPrefix\":\"" + urlPrefix + "\",\"isRequiredNew\":0}]}";
    }

    /**
     * Writes a version folder holding a.js and its index file "i" + version with the given ready
     * flag. This follows the layout an install leaves on disk.
     */
    void writeVersion(String module, String version, boolean ready) throws Exception {
        File folder = new File(root, module + "/" + version);
        folder.mkdirs();
        write(new File(folder, "a.js"), "a");
        write(new File(root, module + "/i" + version), "{\"name\":\"" + module + "\",\"version\":\""
                + version + "\",\"urlPrefix\":\"https://cdn.example/" + module + "/\",\"ready\":" + ready + "}");
    }

    /** The last "offlinePackage_update" end event, once there is one. */
    static ATrack.Event updateEnd() throws Exception {
        waitFor(() -> ATrack.getEvents().stream().anyMatch(e -> "end".equals(e.phase)));
        // Among all end events, only those of offlinePackage_update are kept, and reduce keeps the
        // last of them.
        return ATrack.getEvents().stream().filter(e -> "end".equals(e.phase)
                && "offlinePackage_update".equals(e.event)).reduce((a, b) -> b).get();
    }

    /**
     * Requires at least one recorded event; the latest one must be a hit, and its args string is
     * returned for substring checks.
     */
    static String hitEvent() {
        List<UTBusiness.Event> events = UTBusiness.getEvents();
        UTBusiness.Event last = events.get(events.size() - 1);
        assertEquals("offlinePackage_hit", last.eventId);
        return last.args;
    }

    /**
     * Polls every 20 ms and idles the main looper each round, so callbacks posted by background
     * work run. It fails the test once the 20-second deadline passes.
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

    /**
     * Waits at most 20 seconds. The interrupt is rethrown unchecked, so the server's handler
     * lambda and listener callbacks can call this.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a zip in memory with one entry. It is closed before the bytes are taken so the
     * archive is complete.
     */
    static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Gives the MD5 digest as lowercase hex, the form the configs carry.
     */
    static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * Closes the stream after reading it all.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), UTF_8);
        }
    }

    static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), UTF_8);
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    /** Records a getAsync result ("failed" or the content) and the status changes. */
    static class Rec implements IOfflinePackageListener, IOfflinePackageStatusListener {
        /**
         * Written from cache worker threads and read by the test thread's polling. It stays null
         * until onSuccess or onFailed runs.
         */
        volatile String result;
        final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onSuccess(InputStream in) {
            try {
                // The content stream is read fully here. A read error is stored as "io error" so
                // it shows up as a mismatch rather than being lost.
                result = read(in);
            } catch (IOException e) {
                result = "io error";
            }
        }

        @Override
        public void onFailed() {
            result = "failed";
        }

        @Override
        public void onStatusChanged(int oldStatus, int newStatus) {
            // Each change is stored as "old>new", for example "1>3".
            statuses.add(oldStatus + ">" + newStatus);
        }

        @Override
        public void onDownloadProgress(int current, int total) {
        }
    }
}
