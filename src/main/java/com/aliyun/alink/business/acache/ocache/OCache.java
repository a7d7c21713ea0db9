/*
 * Serves files from offline packages cached on disk, and downloads them when they are not there. A
 * single OCache holds the accepted config, a CacheManager of entries, a small thread pool and a
 * main-thread Handler. applyConfig and applyEntities update the entries, and every lookup reads
 * them. get and getFilePath resolve synchronously through LocalLookup without touching the
 * network. getAsync queues a CacheTask that tries the local cache first, falls back to
 * NetworkFetcher, and reports status and result on the worker thread or, on request, the main
 * thread. getDefault builds the singleton with a null context if instance(Context) has not run
 * first.
 */
package com.aliyun.alink.business.acache.ocache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.aliyun.alink.business.acache.ocache.utils.FileTool;
import com.aliyun.alink.business.acache.ocache.utils.NetworkTool;
import com.aliyun.alink.offlinepackage.CacheFilePaths;
import com.aliyun.alink.offlinepackage.CacheManager;
import com.aliyun.alink.offlinepackage.OfflinePackageUpdater;
import com.aliyun.alink.offlinepackage.ResultNotifier;
import com.aliyun.alink.offlinepackage.StatusNotifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class OCache {

    /**
     * Created at most once under the class lock. Every static helper below, including CacheTask,
     * reaches the cache through getDefault.
     */
    private static OCache instance;
    Context context;
    /**
     * The last config accepted by applyConfig. destroy sets it to null so that the next
     * applyConfig accepts any config.
     */
    OCacheConfig config;
    /**
     * Computed once from the constructor's context. destroy deletes this folder and creates it
     * again.
     */
    public File rootFolder;
    OfflinePackageUpdater updater;
    CacheManager entries;

    ThreadPoolExecutor executor;

    /**
     * Bound to the main looper, so runOnUiThread always delivers to the UI thread whatever thread
     * posts.
     */
    Handler mainHandler;

    public static OCache getDefault() {
        return instance(null);
    }

    /**
     * Double-checked creation: only the first call's context is used, and later calls return the
     * same object whatever context they pass.
     */
    public static OCache instance(Context c) {
        if (instance == null) {
            synchronized (OCache.class) {
                if (instance == null) {
                    instance = new OCache(c);
                }
            }
        }
        return instance;
    }

    private OCache(Context context) {
        this.context = context;
        this.rootFolder = new File(CacheFilePaths.createRootFolderName(context));
        this.entries = new CacheManager();
        this.updater = new OfflinePackageUpdater(context);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // The queue is unbounded, so the pool never grows past its 2 core threads; extra tasks
        // wait in the queue, and the maximum of 4 and the 5-second keep-alive do not come into
        // play.
        this.executor = new ThreadPoolExecutor(2, 4, 5, TimeUnit.SECONDS, queue);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // --------------------- updater start -----------------------

    public void notifyUpdate(String conf) {
        // Passes the raw config string to the updater's queue unparsed; getUpdateStatus reports
        // the updater's state as a string.
        updater.enqueueConfig(conf);
    }

    public String getUpdateStatus() {
        return updater.getState();
    }

    // --------------------- updater end -----------------------

    // ------------------------ management start --------------------------

    public List<OCacheEntry> snapshot() {
        return entries.getAllEntries();
    }

    /**
     * Drops the config, empties the entries and wipes the cache folder on disk. Failures are
     * printed and not thrown, so the caller gets no signal if the delete fails.
     */
    public void destroy() {
        config = null;
        entries.clear();
        try {
            // This reads the singleton's rootFolder, not this object's field.
            File rootFolder = OCache.getDefault().rootFolder;
            FileTool tool = new FileTool();
            tool.delete(rootFolder);
            // Recreates the root folder empty so that later package writes have somewhere to go.
            // mkdir creates only the last path level.
            rootFolder.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {

    }

    /**
     * Accepts config when it is non-null and there is no current config, its md5 differs, or the
     * current config never became ready. Example: the current md5 is "a" and ready is true; a new
     * config with md5 "a" returns null and changes nothing, while md5 "b" replaces it and returns
     * the entry list from onNewConfig.
     */
    public List<OCacheEntry> applyConfig(OCacheConfig config) {
        if (config != null
                && (this.config == null
                || !TextUtils.equals(config.md5, this.config.md5)
                || !this.config.ready)) {
            this.config = config;
            return this.entries.onNewConfig(config);
        }
        return null;
    }

    /**
     * Runs after applyConfig. It marks the current config ready and binds the folders to their
     * entries. With no config it does nothing, and ready stays false.
     */
    public void applyEntities(Map<OCacheEntry, OCacheEntry.OCacheFolderEntity> entities) {
        if (config != null) {
            config.ready = true;
            entries.bindFolderEntities(entities);
        }
    }

    void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }
    // ------------------------ management end --------------------------

    // ------------------------ api invoke --------------------------
    /**
     * @param url http(s) 可以改为使用模块名以及模块内文件路径
     */
    public Result<String> getFilePath(String url) {
        // Returns null for an empty url; otherwise it always returns a Result whose code is
        // "success" or "failed".
        if (!TextUtils.isEmpty(url)) {
            OCache.LocalLookup lookup = new OCache.LocalLookup();
            return lookup.resolveFilePath(this, url);
        }
        return null;
    }

    /**
     * @param module 模块名
     * @param file   zip包内文件路径
     */
    public Result<String> getFilePath(String module, String file) {
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(file)) {
            // Strips only one leading separator. With "/" as the separator, "/index.html" becomes
            // "index.html", which is the module-relative form the lookups expect.
            if (file.startsWith(File.separator)) {
                file = file.substring(1);
            }
            LocalLookup lookup = new LocalLookup();
            return lookup.resolveFilePathByModule(this, module, file);
        }
        return null;
    }

    /**
     * @param url http(s)
     *            可以改为使用模块名以及模块内文件路径
     */
    public Result<InputStream> get(String url) {
        // On success the Result holds an open stream from the cache folder, and the caller must
        // close it.
        if (!TextUtils.isEmpty(url)) {
            OCache.LocalLookup lookup = new OCache.LocalLookup();
            return lookup.resolveStream(this, url);
        }
        return null;
    }

    /**
     * @param module 模块名
     * @param file   zip包内文件路径
     */
    public Result<InputStream> get(String module, String file) {

        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(file)) {
            if (file.startsWith(File.separator)) {
                file = file.substring(1);
            }
            LocalLookup lookup = new LocalLookup();
            return lookup.resolveStreamByModule(this, module, file);
        }
        return null;
    }

    /**
     * @param url 下载url
     */

    public ICacheTicket getAsync(String url, ICacheListener listener) {
        // Returns null, without queueing anything, when url is empty or listener is null. The
        // returned ticket is already queued, so a status listener or UI-thread flag set on it
        // afterwards may miss the first status changes if a worker has started the task.
        if (!TextUtils.isEmpty(url) && listener != null) {
            CacheTask runner = new CacheTask(url, listener);
            executor.submit(runner);
            return runner;
        }
        return null;
    }

    /**
     * 根据模块内文件路径相对路径 NOTE 文件路径相对路径为模块名后部分 比如：模块 panel 下的 index.html --> panel --> index.html
     */

    public ICacheTicket getAsync(String module, String file, ICacheListener listener) {
        // Unlike the url form, this does not check listener; it returns null only for an empty
        // module or file.
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(file)) {
            return null;
        }
        if (file.startsWith(File.separator)) {
            file = file.substring(1);
        }
        CacheTask runner = new CacheTask(module, file, listener);
        executor.submit(runner);
        return runner;
    }

    // ------------------- cache task start -------------------

    public static class CacheTask implements ICacheTicket, Runnable {

        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicBoolean notifyOnUi = new AtomicBoolean(false);
        AtomicBoolean statusEnabled = new AtomicBoolean(false);

        String url;
        String folder;
        String fileName;
        public ICacheListener listener;
        public ICacheStatusListener statusListener;

        /**
         * Moves through WAITING -> START -> HIT_CACHE, or DOWNLOAD -> DOWNLOAD_SUCCESS/FAILED, or
         * CANCELLED. The "no network" path ends DOWNLOAD -> FAILED.
         */
        AtomicInteger status = new AtomicInteger(ICacheTicket.STATUS_WAITING);

        CacheTask(String folder, String file, ICacheListener listener) {
            this.folder = folder;
            this.fileName = file;
            this.listener = listener;
        }

        CacheTask(String url, ICacheListener listener) {
            this.url = url;
            this.listener = listener;
        }

        /**
         * Affects only status and result callbacks sent after the flag is set.
         */
        public ICacheTicket notifyOnUiThread() {
            notifyOnUi.set(true);
            return this;
        }

        @Override
        public ICacheTicket cancel() {
            cancelled.set(true);
            return this;
        }

        @Override
        public ICacheTicket setOnStatusListener(ICacheStatusListener l) {
            statusListener = l;
            statusEnabled.set(true);
            return this;
        }

        @Override
        public void run() {
            // A task cancelled before it runs goes straight to CANCELLED, and its result listener
            // is never called.
            if (cancelled.get()) {
                updateStatus(ICacheTicket.STATUS_CANCELLED);
                return;
            }
            updateStatus(ICacheTicket.STATUS_START);

            Result<InputStream> r = new Result<InputStream>();
            OCache cache = OCache.getDefault();

            // In the url form a local miss leaves url set, so the download uses the caller's full
            // url, query string included; resolveStream drops the query only from its own copy.
            if (url != null) {
                LocalLookup lookup = new LocalLookup();
                r = lookup.resolveStream(cache, url);
            } else {
                List<OCacheEntry> entryList = cache.entries.getEntries(folder);
                if (entryList != null && !entryList.isEmpty()) {
                    // 已有本地缓存，则先尝试直接返回本地缓存，不管本地缓存是否过期
                    for (OCacheEntry cached : entryList) {
                        // The first entry in list order with a bound folder wins, even if that
                        // folder lacks the file. Later entries are not tried, and the task falls
                        // through to a download.
                        if (cached.available()) {
                            r.result = cached.folderEntity.get(fileName);
                            break;
                        }
                    }
                    if (r.result == null) {
                        // 缓存没有命中，则拼url尝试去网上获取
                        OCacheEntry entry = entryList.get(0);
                        url = entry.urlPrefix + fileName;
                    }
                } else {
                    // With no entries for the module, url stays null, so the task ends FAILED
                    // below with this "no module" result.
                    r.code = "failed";
                    r.url = folder + "/" + fileName;
                    r.message = "no module";
                }
            }

            // Cancellation is checked only here, at the start, and after the download; it does not
            // interrupt a lookup or fetch already in progress.
            if (cancelled.get()) {
                // 如果请求已被取消，不返回结果
                updateStatus(ICacheTicket.STATUS_CANCELLED);
                return;
            }

            if (r.result != null) {
                r.code = "success";
                updateStatus(ICacheTicket.STATUS_HIT_CACHE);
                notifyResult(r);
                return;
            }

            // Reached only in the module form when the module has no entries.
            if (url == null) {
                updateStatus(ICacheTicket.STATUS_FAILED);
                notifyResult(r);
                return;
            }
            updateStatus(ICacheTicket.STATUS_DOWNLOAD);
            NetworkTool networkTool = new NetworkTool();
            // Without a network the task fails at once, as a failed download does.
            if (!networkTool.isNetworkAvailable(cache.context)) {
                r.code = "failed";
                r.url = url;
                r.message = "no network";
                updateStatus(ICacheTicket.STATUS_FAILED);
                notifyResult(r);
            } else {
                NetworkFetcher fetcher = new NetworkFetcher();
                // Replaces r completely, so the local lookup's failure message is not kept.
                r = fetcher.fetch(url);
                if (cancelled.get()) {
                    // 如果请求已被取消，不返回结果
                    updateStatus(ICacheTicket.STATUS_CANCELLED);
                    return;
                }
                if (r.result == null) {
                    updateStatus(ICacheTicket.STATUS_FAILED);
                    notifyResult(r);
                } else {
                    updateStatus(ICacheTicket.STATUS_DOWNLOAD_SUCCESS);
                    notifyResult(r);
                }
            }
        }

        /**
         * Records the new status even when nobody listens. getAndSet returns the previous value,
         * which is reported as oldStatus.
         */
        void updateStatus(int newStatus) {
            int oldStatus = status.getAndSet(newStatus);
            if (!statusEnabled.get() || statusListener == null) {
                return;
            }
            if (notifyOnUi.get()) {
                // On the UI path the callback is sent as a StatusNotifier built from this task and
                // both status values, not called directly.
                OCache.getDefault().runOnUiThread(new StatusNotifier(this, oldStatus, newStatus));
            } else {
                statusListener.onStatusChanged(oldStatus, newStatus);
            }
        }

        /**
         * Delivers on the worker thread unless notifyOnUiThread was called, in which case it posts
         * a ResultNotifier to the main thread.
         */
        void notifyResult(Result<InputStream> r) {
            if (notifyOnUi.get()) {
                OCache.getDefault().runOnUiThread(new ResultNotifier(this, r));
            } else {
                listener.onResult(r);
            }
        }
    }

    /**
     * Returns the entries' versions keyed by int in a SparseArray.
     */
    public SparseArray<String> getDescription() {
        return this.entries.getVersions();
    }

    static class NetworkFetcher {

        private NetworkFetcher() {
        }

        /**
         * Turns any IOException from connecting or reading headers into a "failed" result with
         * message "networkErr" and the url, so callers only need to check result.
         */
        public Result<InputStream> fetch(String url) {
            Result<InputStream> result;
            try {
                result = doFetch(url);
            } catch (IOException e) {
                e.printStackTrace();
                result = new Result<>();
                result.code = "failed";
                result.message = "networkErr";
                result.url = url;
            }
            return result;
        }

        Result<InputStream> doFetch(String url) throws IOException {
            Result<InputStream> r = new Result<InputStream>();
            r.url = url;
            // setDefault replaces the process-wide cookie handler on every fetch, each time with a
            // new accept-all manager and empty in-memory store.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);//cookie管理器
            CookieHandler.setDefault(cookieManager);
            URLConnection conn = new URL(url).openConnection();

            //set connection timeout and read timeout of this connection
            conn.setConnectTimeout(3000); //connection timeout 3 seconds
            conn.setReadTimeout(1000); //read timeout 1second
            // Requests gzip; the response is unwrapped below only when the server reports gzip
            // encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            conn.connect();
            if (conn instanceof HttpURLConnection) {
                // A status other than 200 gives "failed", with the code in the message; for
                // example, a 404 gives "networkErr:404".
                if (HttpURLConnection.HTTP_OK != ((HttpURLConnection) conn).getResponseCode()) {
                    r.code = "failed";
                    r.message = "networkErr:" + ((HttpURLConnection) conn).getResponseCode();
                    ((HttpURLConnection) conn).disconnect();
                    return r;
                }
            } else if (conn instanceof HttpsURLConnection) {
                if (HttpURLConnection.HTTP_OK != ((HttpsURLConnection) conn).getResponseCode()) {
                    r.code = "failed";
                    r.message = "networkErr:" + ((HttpsURLConnection) conn).getResponseCode();
                    return r;
                }
            }

            // 过滤404的重定向html
            if ("https://cdn.example/device/error/error/1.0.0/error.html".equalsIgnoreCase(
                conn.getURL().toString())) {
                // getURL reports the address after any redirects, so a request redirected to this
                // fixed error page is reported as a 404 failure instead of returning the page.
                r.code = "failed";
                r.message = "networkErr:404";
                ((HttpURLConnection) conn).disconnect();
                return r;
            }

            // The stream goes back open and still tied to the connection; whoever receives the
            // Result must close it.
            InputStream is = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }
            r.code = "success";
            r.result = is;
            return r;
        }
    }

    /**
     * Resolves only against entries with a bound folder, never the network. Each method returns
     * "no module" when no entry matches and "no file" when the entry lacks the file.
     */
    static class LocalLookup {

        private LocalLookup() {
        }

        Result<String> resolveFilePathByModule(OCache cache, String module, String file) {
            Result<String> r = new Result<>();
            OCacheEntry entry = cache.entries.getAvailableEntry(module);
            if (entry != null) {
                String filePath = entry.folderEntity.getFilePath(file);
                if (TextUtils.isEmpty(filePath)) {
                    r.code = "failed";
                    r.message = "no file";
                } else {
                    r.code = "success";
                    r.result = filePath;
                }
            } else {
                r.code = "failed";
                r.message = "no module";
            }
            return r;
        }

        Result<String> resolveFilePath(OCache cache, String url) {
            // urlParam ?boneId=xxx&cid=xxx
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }

            Result<String> r = new Result<String>();
            OCacheEntry entry = cache.entries.findByUrl(url);
            if (entry != null) {
                String urlPrefix = entry.urlPrefix;
                // 去掉url中的http:// / https://
                if (url.startsWith("http://")) {
                    url = url.substring(7);
                } else if (url.startsWith("https://")) {
                    url = url.substring(8);
                }
                // 去掉urlPrefix中的http:// / https://
                if (urlPrefix.startsWith("http://")) {
                    urlPrefix = urlPrefix.substring(7);
                } else if (urlPrefix.startsWith("https://")) {
                    urlPrefix = urlPrefix.substring(8);
                }
                // replace removes every occurrence of the prefix. If the prefix does not occur,
                // the whole scheme-less url is looked up as the relative path.
                String relativePath = url.replace(urlPrefix, "");
                String filePath = entry.folderEntity.getFilePath(relativePath);

                if (TextUtils.isEmpty(filePath)) {
                    r.code = "failed";
                    r.message = "no file";
                } else {
                    // getFilePath gives "" for a missing file, which the isEmpty check above
                    // treats as "no file".
                    r.result = filePath;
                    r.code = "success";
                }
            } else {
                r.code = "failed";
                r.message = "no module";
            }
            return r;
        }

        /**
         * Follows the same url-to-relative-path steps as resolveFilePath, but opens the file as a
         * stream.
         */
        Result<InputStream> resolveStream(OCache cache, String url) {
            // urlParam ?boneId=xxx&cid=xxx
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }

            Result<InputStream> r = new Result<InputStream>();
            OCacheEntry entry = cache.entries.findByUrl(url);
            if (entry != null) {
                String urlPrefix = entry.urlPrefix;
                // 去掉url中的http:// / https://
                if (url.startsWith("http://")) {
                    url = url.substring(7);
                } else if (url.startsWith("https://")) {
                    url = url.substring(8);
                }

                // 去掉urlPrefix中的http:// / https://
                if (urlPrefix.startsWith("http://")) {
                    urlPrefix = urlPrefix.substring(7);
                } else if (urlPrefix.startsWith("https://")) {
                    urlPrefix = urlPrefix.substring(8);
                }
                String relativePath = url.replace(urlPrefix, "");

                InputStream is = entry.folderEntity.get(relativePath);
                if (is == null) {
                    r.code = "failed";
                    r.message = "no file";
                } else {
                    r.result = is;
                    r.code = "success";
                }
            } else {
                r.code = "failed";
                r.message = "no module";
            }
            return r;
        }

        /**
         * The module is matched through getAvailableEntry, unlike the url forms, which use
         * findByUrl.
         */
        Result<InputStream> resolveStreamByModule(OCache cache, String module, String file) {
            Result<InputStream> r = new Result<InputStream>();
            OCacheEntry entry = cache.entries.getAvailableEntry(module);
            if (entry != null) {
                InputStream is = entry.folderEntity.get(file);
                if (is == null) {
                    r.code = "failed";
                    r.message = "no file";
                } else {
                    r.code = "success";
                    r.result = is;
                }
            } else {
                r.code = "failed";
                r.message = "no module";
            }
            return r;
        }
    }

    /**
     * CacheTask moves through these status codes. A task sends only a few of them per run, ending
     * at HIT_CACHE, DOWNLOAD_SUCCESS, FAILED or CANCELLED.
     */
    public interface ICacheTicket {

        int STATUS_WAITING = 0x00;

        int STATUS_START = 0x01;

        int STATUS_HIT_CACHE = 0x02;

        int STATUS_DOWNLOAD = 0x03;

        int STATUS_DOWNLOAD_SUCCESS = 0x04;

        int STATUS_FAILED = 0x05;

        int STATUS_CANCELLED = 0x06;

        ICacheTicket cancel();

        ICacheTicket setOnStatusListener(ICacheStatusListener listener);
    }

    public interface ICacheListener {

        /**
         * Runs on work thread, or on the UI thread after notifyOnUiThread()
         */
        void onResult(Result<InputStream> result);
    }

    public interface ICacheStatusListener {
        /**
         * Runs on work thread, or on the UI thread after notifyOnUiThread()
         */
        void onStatusChanged(int oldStatus, int newStatus);
    }

    public interface IRequestUrlBuilder {
        String build();
    }
}
