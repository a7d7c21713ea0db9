/*
 * Exposes a "HotLoader" React Native module that JavaScript calls to load an extra bundle from a
 * URL into the running catalyst instance. loadBundle checks the arguments and the React context,
 * answers the JS callback at once, then hands the URL to loadComponent. loadComponent wraps it in
 * a HotBundleLoadTask and queues that on a one-thread executor. The executor is created in
 * initialize and shut down in onCatalystInstanceDestroy, so loads can only be queued between those
 * two calls. getCachedFilePath is a static lookup that returns a cached bundle path from the
 * CacheHolder's cache, or an empty string.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader;

import android.content.Context;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.cache.Cache;
import com.aliyun.alink.alirn.cache.CacheHolder;
import com.aliyun.alink.sdk.alirn.CallbackDispatcher;
import com.aliyun.alink.sdk.alirn.HotBundleLoadTask;
import com.aliyun.alink.sdk.alirn.LoadCallback;
import com.aliyun.alink.sdk.alirn.RnLog;
import com.aliyun.alink.sdk.alirn.RnUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HotLoaderModule extends ReactContextBaseJavaModule {

    public static final String MODULE_NAME = "HotLoader";
    public static final String TAG = MODULE_NAME;
    /**
     * Read from the global config when the module is built and passed to every load task.
     */
    CacheHolder cacheHolder = RNGlobalConfig.getCacheHolder();
    public CallbackDispatcher callbackDispatcher = new CallbackDispatcher();
    /**
     * loadBundle clears this before each JS-requested load; other callers can set it through
     * setHotLoadListener before calling loadComponent.
     */
    public LoadCallback hotLoadListener;
    /**
     * Null until initialize runs.
     */
    ThreadPoolExecutor executor;

    public HotLoaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public void initialize() {
        super.initialize();

        // One thread: loads run one at a time in the order they were asked for, the others wait.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

        // After shutdown, tasks already queued still run, but the executor rejects new ones.
        executor.shutdown();
    }

    @ReactMethod
    public void loadBundle(ReadableMap params, Callback cb) {
        // A single map holds the reply, and each path invokes the callback exactly once and then
        // returns. The checks run in order: key present, value is a string, context present,
        // catalyst instance active. For example, {bundleUrl: 42} fails the second check with
        // "bundleUrl must be String".
        WritableMap writableMap = Arguments.createMap();
        if (!params.hasKey("bundleUrl")) {
            writableMap.putString("result", "failed");
            writableMap.putString("message", "need bundleUrl");
            cb.invoke(writableMap);
            return;
        } else if (ReadableType.String != params.getType("bundleUrl")) {
            writableMap.putString("result", "failed");
            writableMap.putString("message", "bundleUrl must be String");
            cb.invoke(writableMap);
            return;
        }

        ReactContext reactContext = this.getReactApplicationContext();
        if (null == reactContext) {
            writableMap.putString("result", "failed");
            writableMap.putString("message", "react context is null");
            cb.invoke(writableMap);
            return;
        } else if (!reactContext.hasActiveCatalystInstance()) {
            writableMap.putString("result", "failed");
            writableMap.putString("message", "catalyst instance is not ready");
            cb.invoke(writableMap);
            return;
        }

        // "success" means only that the load was queued; the reply is sent before the task runs,
        // and its outcome is not reported through this callback.
        writableMap.putString("result", "success");
        writableMap.putString("message", "start loading");
        cb.invoke(writableMap);

        String bundleUrl = params.getString("bundleUrl");

        // Clears any listener left by an earlier native caller, so a load started from JS runs
        // with none.
        setHotLoadListener(null);
        loadComponent(bundleUrl);
    }

    public void setHotLoadListener(LoadCallback callback) {
        hotLoadListener = callback;
    }

    /**
     * Also callable straight from native code, so it checks the context and catalyst instance
     * again and returns quietly when either is missing.
     */
    public void loadComponent(String bundleUrl) {
        RnLog.logDebug(TAG, "loadComponent, bundleUrl=" + bundleUrl);
        ReactContext reactContext = this.getReactApplicationContext();
        if (null == reactContext) {
            return;
        }

        if (!reactContext.hasActiveCatalystInstance()) {
            RnLog.logError(TAG, "catalyst instance is destroyed");
            return;
        }

        // The cast assumes the bridge's concrete instance type; any other implementation throws
        // ClassCastException here.
        CatalystInstanceImpl catalystInstance = (CatalystInstanceImpl)reactContext.getCatalystInstance();

        // The task gets this module, the URL, the context, the cache holder and the instance, so
        // everything it needs is captured when it is queued.
        HotBundleLoadTask hotBundleLoadTask = new HotBundleLoadTask(this, bundleUrl, reactContext, cacheHolder, catalystInstance);
        // Needs initialize to have created the executor. Tasks run one at a time in the order they
        // were submitted.
        executor.execute(hotBundleLoadTask);
    }

    /**
     * 获取bundle缓存文件路径
     */
    public static String getCachedFilePath(Context context, String bundleUrl, CacheHolder cacheHolder) {

        RnLog.logDebug(TAG, "getCachedFilePath");

        // Stays empty unless a usable cached file is found.
        String cachedBundleFilePath = ""; // 缓存的bundle文件路径

        RnLog.logDebug(TAG, "getCachedFilePath:get from cache");

        Cache cache = cacheHolder.getCache();
        String latestCachedFilePath = "";
        // With no cache configured, nothing is looked up and the method returns an empty string.
        if (null != cache) {
            latestCachedFilePath = cache.getCacheFile(context, bundleUrl);
        }

        RnLog.logDebug(TAG, "getCachedFilePath: file path from cache : " + latestCachedFilePath);

        // A path from the cache is returned only if RnUtils.isFileAvailable accepts it; otherwise
        // the caller gets an empty string.
        if (RnUtils.isFileAvailable(latestCachedFilePath)) {
            // 缓存文件可用
            cachedBundleFilePath = latestCachedFilePath;

        }

        return cachedBundleFilePath;
    }

}
