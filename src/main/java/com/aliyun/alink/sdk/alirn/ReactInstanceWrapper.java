/*
 * Builds a React Native instance from a cached or downloaded JS bundle and wraps it with its root
 * view, state and exception handler. Builder.build resolves the bundle file and builds a
 * ReactInstanceManager with a fixed package set. It then posts context creation to the main looper
 * and blocks until InitializedListener completes the future. buildReactInstanceManagerWrapper
 * checks the bridge, can pre-render the base module, and returns the wrapper, or null with
 * errorCode, errorMessage and error left on the Builder. The host then drives the wrapper through
 * onBizLoaded, isReady, releaseHostListeners and destroy.
 */
package com.aliyun.alink.sdk.alirn;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.cache.Cache;
import com.aliyun.alink.alirn.cache.CacheHolder;
import com.aliyun.alink.alirn.launch.LaunchOptionsFactory;
import com.aliyun.alink.alirn.rnpackage.alinkcore.ALinkCorePackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.NoneDevPackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader.HotLoaderModule;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance.PerformanceTrackerModule;
import com.aliyun.alink.alirn.rnpackage.biz.BizPackageHolder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.cxxbridge.UiThreadUtil;
import com.facebook.react.devsupport.NativeModuleCallExceptionHandlerProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class ReactInstanceWrapper {
    private static final String TAG = "ReactInstanceManagerWrapper";

    /**
     * Starts at Initialized. build sets BaseLoaded, then BaseRendered when pre-rendering;
     * onBizLoaded moves BaseRendered to BizLoaded; destroy sets Destroyed.
     */
    WrapperState state = WrapperState.Initialized;
    String moduleName = null;
    /**
     * Set only by onBizLoaded, with the query parameters already appended.
     */
    String bizUrl = null;
    /**
     * Non-null only after a successful pre-render; destroy unmounts it and clears it.
     */
    ReactRootView rootView;
    ReactInstanceManager reactInstanceManager;
    /**
     * The same handler the manager was built with, so setNativeExceptionHandler redirects this
     * instance's JS errors to the host.
     */
    WrappedExceptionHandler wrappedHandler;

    static Builder newBuilder() {
        return new Builder();
    }

    private ReactInstanceWrapper(ReactInstanceManager reactInstanceManager, String moduleName, WrappedExceptionHandler handler) {
        this.reactInstanceManager = reactInstanceManager;
        this.moduleName = moduleName;
        this.wrappedHandler = handler;
    }

    public WrapperState getState() {
        return state;
    }

    public ReactRootView getRootView() {
        return rootView;
    }

    public String getBizUrl() {
        return bizUrl;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Passing null detaches the host; later errors then go to the preload stats instead of the
     * runtime stats.
     */
    public void setNativeExceptionHandler(NativeModuleCallExceptionHandler handler) {
        wrappedHandler.setNativeHandler(handler);
    }

    /**
     * Accepts the biz bundle only once the base bundle has been pre-rendered. In any other state,
     * or with an empty URL, it logs and leaves state and bizUrl unchanged. A second call after a
     * success is refused, because state is then BizLoaded.
     */
    public void onBizLoaded(String bizJsBundleUrl, String paramsJson, String extDataJson) {
        if (WrapperState.BaseRendered != state) {
            RnLog.logError(TAG, "onBizLoaded: error state @ " + state);
            return;
        }

        if (TextUtils.isEmpty(bizJsBundleUrl)) {
            RnLog.logError(TAG, "onBizLoaded: invalid cacheKey @ " + bizJsBundleUrl);
            return;
        }

        this.state = WrapperState.BizLoaded;
        // Example: "bundle.js" with paramsJson {"b":2,"a":"x"} and no ext data gives
        // "bundle.js?a=x&b=2".
        this.bizUrl = appendQueryParams(bizJsBundleUrl, paramsJson, extDataJson);
    }

    /**
     * Undoes what the host attached: the host exception handler, the root view's parent, the
     * hot-load listener and the bone reload handler. It then winds down the host lifecycle. The
     * module and lifecycle steps run only while the manager has a current context.
     */
    public void releaseHostListeners() {
        wrappedHandler.setNativeHandler(null);
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            // Only a ViewGroup parent can remove the view; any other parent is left as it is.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }
        if (reactInstanceManager != null) {
            ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
            if (reactContext != null) {
                HotLoaderModule hotLoaderModule = reactContext.getNativeModule(HotLoaderModule.class);
                if (hotLoaderModule != null) {
                    hotLoaderModule.setHotLoadListener(null);
                }

                BoneBridge boneBridge = reactContext.getNativeModule(BoneBridge.class);
                if (boneBridge != null) {
                    boneBridge.setReloadHandler(null);
                }

                // Both checks read the state fresh. If onHostPause leaves it at BEFORE_RESUME,
                // onHostDestroy follows in the same call, and an instance that was never resumed
                // is destroyed directly.
                if (LifecycleState.RESUMED == reactInstanceManager.getLifecycleState()) {
                    reactInstanceManager.onHostPause();
                }

                if (LifecycleState.BEFORE_RESUME == reactInstanceManager.getLifecycleState()) {
                    reactInstanceManager.onHostDestroy();
                }
            }
        }
    }

    /**
     * Runs at most once: state becomes Destroyed before any teardown, so repeated or nested calls
     * return at the top. Listeners are released before the root view is unmounted and the manager
     * destroyed. Both fields are nulled, so isContextActive returns false afterwards.
     */
    public void destroy() {
        if (state == WrapperState.Destroyed) {
            return;
        }
        state = WrapperState.Destroyed;

        releaseHostListeners();

        if (rootView != null) {
            rootView.unmountReactApplication();
            rootView = null;
        }

        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }

    /**
     * True only while the manager exists and its current context still has an active catalyst
     * instance.
     */
    public boolean isContextActive() {
        if (reactInstanceManager == null) {
            return false;
        }

        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        return reactContext != null && reactContext.hasActiveCatalystInstance();
    }

    /**
     * Appends the params query, then the ext query, each joined with "?" or "&" depending on
     * whether the URL already holds a "?". Example: "bundle.js?v=1" with params {"a":1} and ext
     * {"c":2} gives "bundle.js?v=1&a=1&c=2". Empty or unparsable JSON adds nothing, and the URL
     * comes back unchanged.
     */
    public static String appendQueryParams(String originUrl, String paramsJson, String extDataJson) {

        String paramsQuery = "";
        String extQuery = "";

        if (!TextUtils.isEmpty(paramsJson)) {
            paramsQuery = toQueryString(paramsJson);
        }

        if (!TextUtils.isEmpty(extDataJson)) {
            extQuery = toQueryString(extDataJson);
        }

        if (!TextUtils.isEmpty(paramsQuery) || (!TextUtils.isEmpty(extQuery))) {

            if (!TextUtils.isEmpty(paramsQuery)) {
                if (originUrl.contains("?")) {
                    originUrl += "&";
                } else {
                    originUrl += "?";
                }

                originUrl += paramsQuery;
            }

            if (!TextUtils.isEmpty(extQuery)) {
                // Checked again because the params step may have just added the "?", in which case
                // the ext data joins with "&".
                if (originUrl.contains("?")) {
                    originUrl += "&";
                } else {
                    originUrl += "?";
                }

                originUrl += extQuery;
            }
        }

        return originUrl;
    }

    /**
     * The && chain short-circuits, so the root view is known to be non-null before containsWebView
     * walks it. The tree scan, the costliest check, runs last.
     */
    public boolean isReady() {
        return WrapperState.BizLoaded == getState()
                && isContextActive()
                && !TextUtils.isEmpty(getBizUrl())
                && getRootView() != null
                && !containsWebView(getRootView());
    }

    /**
     * Depth-first search of the view tree that returns at the first WebView found at any depth. A
     * group with no children gives false.
     */
    static boolean containsWebView(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof WebView) {
                return true;
            } else if (child instanceof ViewGroup) {
                if (containsWebView((ViewGroup) child)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Turns a JSON object into "key=value" pairs joined by "&", keys in sorted order.
    static String toQueryString(String jsonStr) {
        // Stays empty if the JSON fails to parse or has no keys. Any exception is printed and
        // swallowed, and because res is assigned only at the end, a failure midway also returns
        // empty rather than a partial string.
        String res = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.length() == 0) {
                res = "";
            } else {
                Iterator<String> keys
                        = jsonObject.keys();

                // Example: {"b":2,"a":"x"} becomes "a=x&b=2", whatever order JSONObject.keys
                // yields.
                SortedMap<String, Object> sortedMap = new TreeMap<>();

                StringBuilder builder = new StringBuilder();

                boolean first = true;
                while (keys.hasNext()) {
                    String key = keys.next();
                    sortedMap.put(key, jsonObject.get(key));
                }

                for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {

                    if (first) {
                        first = false;
                    } else {
                        builder.append("&");
                    }

                    // Values are written with String.valueOf, so a nested object appears as its
                    // JSON text and a JSON null as "null".
                    builder.append(entry.getKey())
                            .append("=")
                            .append(entry.getValue());
                }

                res = builder.toString();

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return res;
    }

    /**
     * Holds the inputs for one build and, after build returns null, the error fields BuildTask
     * reads. build fills in defaults for bizPackageHolder and launchOptionsFactory and never
     * resets the error fields, so each build uses a fresh Builder, as BuildTask does.
     */
    static class Builder {
        static final String TAG = "ReactInstanceManagerWrapper.Builder";

        Application application;
        String jsBundle;
        String moduleName;
        BizPackageHolder bizPackageHolder;
        CacheHolder cacheHolder;
        boolean preRender;
        LaunchOptionsFactory launchOptionsFactory;

        /**
         * Bound to the main looper; build uses it to start context creation there while the
         * calling thread waits.
         */
        Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Set by the build steps: 1 no network, 2 the download threw, 3 timed out waiting for the
         * context or the base render, 4 bridge not active after init. Zero means no code was
         * recorded.
         */
        int errorCode;
        String errorMessage;
        Exception error;

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setJsBundle(String jsBundle) {
            this.jsBundle = jsBundle;
            return this;
        }

        public Builder setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder setBizPackageHolder(BizPackageHolder holder) {
            this.bizPackageHolder = holder;
            return this;
        }

        public Builder setCacheHolder(CacheHolder cacheHolder) {
            this.cacheHolder = cacheHolder;
            return this;
        }

        public Builder setPreRender(boolean preRender) {
            this.preRender = preRender;
            return this;
        }

        public Builder setLaunchOptionsFactory(LaunchOptionsFactory launchOptionsFactory) {
            this.launchOptionsFactory = launchOptionsFactory;
            return this;
        }

        /**
         * Prefers the cached file and downloads only when the cached path is not a usable file.
         * With no cache, the path starts empty and the download branch is taken. The returned path
         * may still be unusable, and build then returns null.
         */
        String resolveBundleFile() {
            String jsBundleFile = "";
            Cache cache = cacheHolder.getCache();
            if (cache != null) {
                jsBundleFile = cache.getCacheFile(application, jsBundle);
            }

            if (!RnUtils.isFileAvailable(jsBundleFile)) {
                // Without network it records code 1 and a user-facing message, and returns the
                // unusable path.
                if (!RnUtils.isNetworkAvailable(application)) {
                    errorCode = 1;
                    errorMessage = "请开启网络再重试";
                } else {
                    BundleDownloader downloader = BundleDownloader.getInstance(application);
                    try {
                        jsBundleFile = downloader.getLocalFile(application, jsBundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = 2;
                        error = e;
                    }
                }
            }
            return jsBundleFile;
        }

        /**
         * Blocks the calling thread for up to 10 seconds for the context and, with preRender, for
         * the base render. It must therefore run off the main looper: context creation is posted
         * there and could not start while build waits on it.
         */
        public ReactInstanceWrapper build() {

            RnLog.logDebug(TAG, "build Start");
            {
                // Clearing the preload stats first makes the extras and timestamps below describe
                // only this build.
                LoadTracker tracker = LoadTracker.getPreloadStats();
                tracker.clear();
                tracker.putExtra("runtimeVersion", "2.0.0");
                tracker.putExtra("jsBundle", jsBundle);
                tracker.putExtra("cdnEnv", RNGlobalConfig.cdnEnv);
                tracker.putExtra("boneKey", RNGlobalConfig.boneKey);
                tracker.recordTimestamp("begin");
            }


            RnLog.logDebug(TAG, "getDownloadedBundleFile Start");
            {
                LoadTracker.getPreloadStats().recordTimestamp("download");
            }

            // The "download" stamp above is taken even when the cache hit makes no download
            // necessary.
            String jsBundleFile = resolveBundleFile();
            RnLog.logDebug(TAG, "getDownloadedBundleFile End:" + jsBundleFile);

            // An unusable file skips straight to return null, keeping whatever error fields
            // resolveBundleFile set.
            if (RnUtils.isFileAvailable(jsBundleFile)) {
                WrappedExceptionHandler wrappedHandler = new WrappedExceptionHandler();
                // Developer support is off and the lifecycle starts at BEFORE_RESUME, which is the
                // state releaseHostListeners checks to destroy a host that never resumed.
                ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                        .setApplication(application)
                        .setUseDeveloperSupport(false)
                        .setJSBundleFile(jsBundleFile)
                        .setJSMainModuleName(moduleName)
                        .setNativeModuleCallExceptionHandler(wrappedHandler)
                        .setInitialLifecycleState(LifecycleState.BEFORE_RESUME);

                // A static default, so each build replaces the handler registered by the previous
                // one.
                NativeModuleCallExceptionHandlerProvider.setDefaultNativeModuleCallExceptionHandler(wrappedHandler);

                builder.addPackage(new MainReactPackage());
                builder.addPackage(new ALinkCorePackage());
                builder.addPackage(new NoneDevPackage());
                // A null holder is replaced by a default one, so a biz package is always added.
                if (bizPackageHolder == null) {
                    bizPackageHolder = new BizPackageHolder();
                }
                builder.addPackage(bizPackageHolder.getBizPackage());


                RnLog.logDebug(TAG, "create ReactInstanceManager");
                ReactInstanceManager readyReactInstanceManager = builder.build();

                {
                    final SimpleSettableFuture future = new SimpleSettableFuture();
                    // The listener is added before context creation is posted, so the initialized
                    // event cannot fire before anyone listens.
                    readyReactInstanceManager.addReactInstanceEventListener(new InitializedListener(this, future, readyReactInstanceManager));

                    {
                        LoadTracker.getPreloadStats().recordTimestamp("waitingUIThreadToLoad");
                    }

                    mainHandler.post(new CreateContextTask(this, readyReactInstanceManager));


                    RnLog.logDebug(TAG, "get ReactInstanceManager Start");
                    try {
                        // Waits at most 10 seconds. Only a timeout sets errorCode 3 and destroys
                        // the manager; an interrupt or execution failure gives null with no code.
                        readyReactInstanceManager = (ReactInstanceManager) future.get(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        readyReactInstanceManager = null;
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        readyReactInstanceManager = null;
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                        // the posted task may still make the context: the manager goes after it
                        destroyOnUiThread(readyReactInstanceManager, null);
                        readyReactInstanceManager = null;
                        errorCode = 3;
                        error = e;
                    }
                    RnLog.logDebug(TAG, "get ReactInstanceManager End");
                }

                // A null manager here yields a null wrapper; any errorCode set above stays for the
                // caller.
                return buildReactInstanceManagerWrapper(readyReactInstanceManager, wrappedHandler);
            }

            return null;
        }

        /**
         * Wraps the manager only when its bridge is active; otherwise it records code 4 with the
         * last JS error and destroys the manager. With preRender it also renders the base module
         * and waits for it.
         */
        ReactInstanceWrapper buildReactInstanceManagerWrapper(ReactInstanceManager readyReactInstanceManager, WrappedExceptionHandler wrappedExceptionHandler) {
            ReactInstanceWrapper wrapper = null;
            if (null != readyReactInstanceManager) {
                ReactContext reactContext = readyReactInstanceManager.getCurrentReactContext();
                // Without an active catalyst instance, the else branch records code 4 with the
                // handler's last error.
                if (reactContext != null && reactContext.hasActiveCatalystInstance()) {

                    // The two debug listeners only log, and they are added only when
                    // RNGlobalConfig.debuggable is true.
                    if (RNGlobalConfig.debuggable) {
                        CatalystInstance reactCatalystInstance = reactContext.getCatalystInstance();
                        if (reactCatalystInstance != null) {
                            reactCatalystInstance.addBridgeIdleDebugListener(new BridgeIdleListener(this));
                        }


                        UIManagerModule uiManagerModule = reactContext.getNativeModule(UIManagerModule.class);
                        if (uiManagerModule != null) {
                            uiManagerModule.setViewHierarchyUpdateDebugListener(new ViewHierarchyListener(this));
                        }
                    }


                    wrapper = new ReactInstanceWrapper(readyReactInstanceManager, moduleName, wrappedExceptionHandler);
                    // Without preRender the wrapper stays at BaseLoaded with no root view, so
                    // onBizLoaded will refuse it.
                    wrapper.state = WrapperState.BaseLoaded;
                    if (preRender) {
                        RnLog.logDebug(TAG, "pre render start");
                        ReactRootView rootView = new ReactRootView(application);
                        // Measuring with the screen's pixel size as EXACTLY specs gives the
                        // detached root view a full-screen size for the render.
                        final DisplayMetrics metrics = application.getResources().getDisplayMetrics();
                        int contentWidth = metrics.widthPixels;
                        int contentHeight = metrics.heightPixels;
                        rootView.measure(
                                View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
                        );

                        {
                            RnLog.logDebug(TAG, "ReactRootView created");
                        }

                        if (launchOptionsFactory == null) {
                            launchOptionsFactory = new BundleLaunchOptionsFactory();
                        }

                        // Launch options are created once, on the build thread, and handed to the
                        // render task.
                        Bundle launchOptions = launchOptionsFactory.create();

                        {
                            LoadTracker.getPreloadStats().recordTimestamp("waitingUIThreadToRender");
                        }

                        // The render runs on the UI thread while this thread goes on to wait for
                        // the JS signal.
                        UiThreadUtil.runOnUiThread(new RenderTask(this, rootView, readyReactInstanceManager, moduleName, launchOptions));


                        // Block until the JS side signals that the base bundle is about to render.
                        RnLog.logDebug(TAG, "wait BoneWillRender");
                        boolean received = false;
                        // If the module is missing, the wait is skipped and the wrapper is marked
                        // BaseRendered straight away.
                        PerformanceTrackerModule performanceTrackerModule = reactContext.getNativeModule(PerformanceTrackerModule.class);
                        if (null != performanceTrackerModule) {
                            try {
                                performanceTrackerModule.waitBoneReady();
                                RnLog.logDebug(TAG, "received BoneWillRender");
                                received = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                // Only a timeout records code 3; an interrupt or execution failure
                                // leaves the error fields unset.
                                errorCode = 3;
                                error = e;
                                e.printStackTrace();
                            }

                            if (!received) {
                                RnLog.logError(TAG, "failed to receive BoneWillRender");
                                // The instance and root view created so far are destroyed.
                                destroyOnUiThread(readyReactInstanceManager, rootView);
                                return null;
                            }
                        }

                        // The root view is attached to the wrapper only after the render signal
                        // arrived or could not be awaited.
                        wrapper.rootView = rootView;
                        wrapper.state = WrapperState.BaseRendered;
                        RnLog.logDebug(TAG, "pre render end");
                    }

                    RnLog.logDebug(TAG, "build End");
                } else {
                    RnLog.logError(TAG, "readyReactInstanceManager has been destroyed" + readyReactInstanceManager);

                    // The bridge is gone, so the last JS error seen by the wrapped handler is
                    // reported as the cause.
                    errorCode = 4;
                    error = wrappedExceptionHandler.getLastError();
                    destroyOnUiThread(readyReactInstanceManager, null);
                }
            } else {
                // Reached after the wait for the context failed; no code is set here.
                RnLog.logError(TAG, "readyReactInstanceManager = " + readyReactInstanceManager);
            }

            return wrapper;
        }

        /**
         * Destroys a manager (and its root view) the build gives up, on the UI thread after the
         * tasks the build posted there.
         */
        static void destroyOnUiThread(final ReactInstanceManager manager, final ReactRootView rootView) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The root view is unmounted before the manager it runs on is destroyed.
                    if (rootView != null) {
                        rootView.unmountReactApplication();
                    }
                    manager.destroy();
                }
            });
        }
    }
}
