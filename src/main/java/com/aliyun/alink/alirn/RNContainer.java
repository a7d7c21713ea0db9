package com.aliyun.alink.alirn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.aliyun.alink.alirn.launch.LaunchOptionsFactory;
import com.aliyun.alink.alirn.launch.LoadingStatus;
import com.aliyun.alink.alirn.launch.OnLoadingStatusChangedListener;
import com.aliyun.alink.alirn.preload.ReactInstanceManagerWrapperPool;
import com.aliyun.alink.alirn.rnpackage.alinkcore.ALinkCorePackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.NoneDevPackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader.HotLoaderModule;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance.PerformanceTrackerModule;
import com.aliyun.alink.sdk.alirn.BundleDownloader;
import com.aliyun.alink.sdk.alirn.BundleLaunchOptionsFactory;
import com.aliyun.alink.sdk.alirn.ContainerBackHandler;
import com.aliyun.alink.sdk.alirn.LoadCallback;
import com.aliyun.alink.sdk.alirn.LoadTracker;
import com.aliyun.alink.sdk.alirn.RNContainerLoadCallback;
import com.aliyun.alink.sdk.alirn.ReactInitListener;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapper;
import com.aliyun.alink.sdk.alirn.RnLog;
import com.aliyun.alink.sdk.alirn.RnUtils;
import com.aliyun.alink.sdk.alirn.WrappedExceptionHandler;
import com.aliyun.alink.sdk.alirn.WrapperState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;

import org.json.JSONObject;

/**
 * Hosts one RN page. With the instance pool enabled it takes a pre-rendered instance from the
 * pool, hot-loads the page bundle into it and shows its root view; otherwise it starts its own
 * ReactInstanceManager on the page bundle and waits in ReactInitListener. The host passes its
 * lifecycle, back presses and activity results on; the page sees BoneWillAppear / BoneDidAppear.
 */
public class RNContainer extends FrameLayout implements BoneBridge.ReloadHandler {
    private static final String TAG = "RNContainer";

    /**
     * Module name an own (non-pool) instance starts, the one every bone bundle registers.
     */
    static final String MODULE_NAME = "Bone";

    // Read and written by ReactInitListener, RNContainerLoadCallback and ContainerBackHandler.
    public DefaultHardwareBackBtnHandler backBtnHandler;
    /**
     * Set in onDestroy before release, so callbacks still running (pool delivery, hot load, bundle
     * download) see it and drop their result.
     */
    public boolean destroyed = false;
    /**
     * Both flags record appear state even with no instance yet, so showInstance can replay the
     * events once one arrives.
     */
    public boolean willAppear = false;
    public boolean didAppear = false;
    public ReactInstanceManager reactInstanceManager;
    public ReactRootView reactRootView;
    /** An own manager whose context is still being created. */
    public ReactInstanceManager pendingInstance;

    ReactInstanceWrapper wrapper;
    String bundleUrl;
    String pageJson;
    String propsJson;
    OnLoadingStatusChangedListener loadingStatusListener;
    NativeModuleCallExceptionHandler nativeExceptionHandler;
    /**
     * Lets the bundle lookup thread hand its result back to the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public RNContainer(Context context) {
        super(context);
    }

    public RNContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadingStatusChangedListener(OnLoadingStatusChangedListener listener) {
        this.loadingStatusListener = listener;
    }

    public void setNativeExceptionHandler(NativeModuleCallExceptionHandler handler) {
        this.nativeExceptionHandler = handler;
        // Reaches the current pool instance now and later ones in onInstanceLoaded; an own
        // instance captures the handler only when it is built.
        if (wrapper != null) {
            wrapper.setNativeExceptionHandler(handler);
        }
    }

    /**
     * Loads a page: the bundle's http(s) URL, the page parameters and the initial props (both JSON
     * objects, may be null). The instance pool reuses an instance that showed the same three.
     */
    public void load(String bundleUrl, String pageJson, String propsJson) {
        this.bundleUrl = bundleUrl;
        this.pageJson = pageJson;
        this.propsJson = propsJson;

        LoadTracker tracker = LoadTracker.getRuntimeStats();
        // Cleared per load, so the stats describe only this page load.
        tracker.clear();
        tracker.putExtra("jsBundle", bundleUrl);
        tracker.recordTimestamp("begin");

        setLoadingStatus(LoadingStatus.WaitingInstance);
        ReactInstanceManagerWrapperPool pool = ReactInstanceManagerWrapperPool.getInstance();
        if (pool.isEnable()) {
            pool.getReactInstanceManagerWrapperAsync(bundleUrl, pageJson, propsJson, new RNContainerLoadCallback(this));
        } else {
            resolveOwnBundle();
        }
    }

    public void setLoadingStatus(LoadingStatus status) {
        RnLog.logDebug(TAG, "loading status " + status);
        if (loadingStatusListener != null) {
            // args is always 0 here; the status itself carries the progress.
            loadingStatusListener.onLoadingStatusChanged(status, 0);
        }
    }

    /**
     * A pool instance arrived: a reused one already shows this page, a fresh one first hot-loads
     * the page bundle.
     */
    public void onInstanceLoaded(final ReactInstanceWrapper instance) {
        // The container went away while waiting; the instance goes back to the pool instead of
        // being dropped.
        if (destroyed) {
            ReactInstanceManagerWrapperPool.getInstance().recycle(instance);
            return;
        }
        this.wrapper = instance;
        instance.setNativeExceptionHandler(nativeExceptionHandler);
        setLoadingStatus(LoadingStatus.InstanceReady);

        ReactContext reactContext = instance.getReactInstanceManager().getCurrentReactContext();
        final PerformanceTrackerModule tracker = reactContext == null ? null
                : reactContext.getNativeModule(PerformanceTrackerModule.class);
        // BizLoaded means the pool handed back an instance already showing this page, so the hot
        // load is skipped.
        if (WrapperState.BizLoaded == instance.getState()) {
            if (tracker != null) {
                tracker.onReused(pageInfo(null));
            }
            showInstance(instance);
            return;
        }

        HotLoaderModule hotLoader = reactContext == null ? null : reactContext.getNativeModule(HotLoaderModule.class);
        // Without the hot loader the page bundle cannot be loaded into a fresh instance.
        if (hotLoader == null) {
            setLoadingStatus(LoadingStatus.GetInstanceError);
            return;
        }
        // The listener is set before loadComponent so the start and end of this load are not
        // missed.
        hotLoader.setHotLoadListener(new LoadCallback() {
            @Override
            public void onBundleLoadStart(String url) {
                // the load has started
                if (tracker != null) {
                    tracker.onLoadStart(pageInfo(null));
                }
            }

            @Override
            public void onBundleLoadCompleted(String url, String status, Exception error) {
                // the load has ended, status "success" when it worked
                if (tracker != null) {
                    tracker.onLoadEnd(pageInfo(status));
                }
                // Reports to the tracker first, then drops the result if the container was
                // destroyed or a reload swapped in another wrapper meanwhile.
                if (destroyed || wrapper != instance) {
                    return;
                }
                if ("success".equals(status)) {
                    // Records the page on the instance so the pool can reuse it for the same URL,
                    // page and props.
                    instance.onBizLoaded(bundleUrl, pageJson, propsJson);
                    showInstance(instance);
                } else {
                    setLoadingStatus(LoadingStatus.DownloadBundleError);
                }
            }
        });
        hotLoader.loadComponent(bundleUrl);
    }

    void showInstance(ReactInstanceWrapper instance) {
        ReactRootView rootView = instance.getRootView();
        if (rootView != null) {
            // A view can have only one parent; addView throws if the pooled root view is still
            // attached elsewhere.
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
            addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        reactRootView = rootView;
        reactInstanceManager = instance.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            BoneBridge bridge = reactContext.getNativeModule(BoneBridge.class);
            if (bridge != null) {
                // Lets the page call reload() on this container through BoneBridge.
                bridge.setReloadHandler(this);
            }
        }
        setLoadingStatus(LoadingStatus.Done);
        // Replays appear events that came before the instance was ready; emitBoneEvent dropped
        // them then.
        if (willAppear) {
            emitBoneEvent("BoneWillAppear", null);
        }
        if (didAppear) {
            emitBoneEvent("BoneDidAppear", null);
            // onResume ran resumeHost while reactInstanceManager was still null, so the host is
            // resumed here instead.
            resumeHost();
        }
    }

    /**
     * Without the pool: finds the page bundle in the cache or downloads it (off the main thread),
     * then starts an own instance on it.
     */
    void resolveOwnBundle() {
        // Captured so a later load() with another URL makes this result stale (checked on the main
        // thread).
        final String url = bundleUrl;
        final Context app = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String file = HotLoaderModule.getCachedFilePath(app, url, RNGlobalConfig.getCacheHolder());
                // Downloads only on a cache miss with network; otherwise the path stays empty and
                // startOwnInstance reports DownloadBundleError.
                if (TextUtils.isEmpty(file) && RnUtils.isNetworkAvailable(app)) {
                    try {
                        file = BundleDownloader.getInstance(app).getLocalFile(app, url);
                    } catch (Exception e) {
                        RnLog.logError(TAG, "download failed: " + e.getMessage());
                        // A failed download becomes an empty path, which startOwnInstance turns
                        // into DownloadBundleError.
                        file = "";
                    }
                }
                final String bundleFile = file;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the start if the container was destroyed or bundleUrl changed
                        // while the lookup ran.
                        if (!destroyed && TextUtils.equals(url, bundleUrl)) {
                            startOwnInstance(bundleFile);
                        }
                    }
                });
            }
        }).start();
    }

    void startOwnInstance(String bundleFile) {
        if (!RnUtils.isFileAvailable(bundleFile)) {
            setLoadingStatus(LoadingStatus.DownloadBundleError);
            return;
        }
        WrappedExceptionHandler handler = new WrappedExceptionHandler();
        handler.setNativeHandler(nativeExceptionHandler);
        // The application context of an app is its Application, so the cast holds. BEFORE_RESUME
        // keeps the instance paused until resumeHost.
        ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
                .setApplication((Application) getContext().getApplicationContext())
                .setUseDeveloperSupport(false)
                .setJSBundleFile(bundleFile)
                .setJSMainModuleName(MODULE_NAME)
                .setNativeModuleCallExceptionHandler(handler)
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME);
        // the same packages as a pool instance
        builder.addPackage(new MainReactPackage());
        builder.addPackage(new ALinkCorePackage());
        builder.addPackage(new NoneDevPackage());
        builder.addPackage(RNGlobalConfig.getBizPackageHolder().getBizPackage());
        ReactInstanceManager manager = builder.build();

        ReactRootView rootView = new ReactRootView(getContext());
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // emitBoneEvent falls back to this while reactInstanceManager is still null.
        pendingInstance = manager;
        // Added before createReactContextInBackground so the listener cannot miss the context
        // being created.
        manager.addReactInstanceEventListener(new ReactInitListener(this, manager, rootView));
        setLoadingStatus(LoadingStatus.InstanceReady);
        manager.createReactContextInBackground();

        LaunchOptionsFactory factory = RNGlobalConfig.getLaunchOptionsFactory();
        if (factory == null) {
            factory = new BundleLaunchOptionsFactory();
        }
        Bundle launchOptions = factory.create();
        // Page keys are put last, so they override same-named keys from the factory.
        launchOptions.putAll(pageInfo(null));
        rootView.startReactApplication(manager, MODULE_NAME, launchOptions);
    }

    /**
     * The page for JS: "bundleUrl", "url" (bundle URL with the page parameters and props as its
     * query) and, for a finished load, "result".
     */
    Bundle pageInfo(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("bundleUrl", bundleUrl);
        bundle.putString("url", ReactInstanceWrapper.appendQueryParams(bundleUrl, pageJson, propsJson));
        if (result != null) {
            bundle.putString("result", result);
        }
        return bundle;
    }

    /**
     * Sends a bone event to the page through its BoneBridge (an own instance that is still
     * starting counts).
     */
    public void emitBoneEvent(String event, JSONObject params) {
        // Events sent before a React context exists are silently dropped.
        ReactInstanceManager manager = reactInstanceManager != null ? reactInstanceManager : pendingInstance;
        if (manager == null) {
            return;
        }
        ReactContext reactContext = manager.getCurrentReactContext();
        if (reactContext == null) {
            return;
        }
        BoneBridge bridge = reactContext.getNativeModule(BoneBridge.class);
        if (bridge != null) {
            bridge.emit(event, params);
        }
    }

    void resumeHost() {
        // onHostResume needs an Activity; in any other context the host is not resumed.
        if (reactInstanceManager != null && getContext() instanceof Activity) {
            reactInstanceManager.onHostResume((Activity) getContext(), new ContainerBackHandler(this));
        }
    }

    public void onResume() {
        // Order matters: BoneWillAppear before the host resumes, BoneDidAppear after.
        willAppear = true;
        emitBoneEvent("BoneWillAppear", null);
        didAppear = true;
        resumeHost();
        emitBoneEvent("BoneDidAppear", null);
    }

    public void onPause() {
        // Cleared so showInstance does not replay appear events for a paused page.
        willAppear = false;
        didAppear = false;
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause();
        }
    }

    /**
     * Gives the pool instance back to the pool (it may be reused for the same page) or ends the
     * own instance.
     */
    public void onDestroy() {
        destroyed = true;
        releaseInstance(true);
    }

    /**
     * Back goes to the page first; what it does not take goes to backBtnHandler.
     */
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (reactInstanceManager != null && getContext() instanceof Activity) {
            reactInstanceManager.onActivityResult((Activity) getContext(), requestCode, resultCode, data);
        }
    }

    /**
     * Loads the page again on a new instance; the old one is destroyed, not kept for reuse.
     */
    @Override
    public void reload() {
        // A null bundleUrl means load() was never called, so there is nothing to reload.
        if (destroyed || bundleUrl == null) {
            return;
        }
        // false destroys the instance, so the pool cannot hand this same page back to the load
        // below.
        releaseInstance(false);
        load(bundleUrl, pageJson, propsJson);
    }

    void releaseInstance(boolean reuse) {
        // A pool instance is held in wrapper; an own instance only in reactInstanceManager.
        if (wrapper != null) {
            ReactInstanceWrapper instance = wrapper;
            // Nulled before recycling so a late hot-load callback fails its wrapper check.
            wrapper = null;
            if (!reuse) {
                instance.destroy();
            }
            // takes it off the pool's active list; a destroyed instance is not kept
            ReactInstanceManagerWrapperPool.getInstance().recycle(instance);
        } else if (reactInstanceManager != null) {
            if (reactRootView != null) {
                // The root view is detached before the manager is destroyed.
                reactInstanceManager.detachRootView(reactRootView);
            }
            reactInstanceManager.onHostDestroy();
            reactInstanceManager.destroy();
        }
        // Frees a pooled root view so it can be attached to another container.
        removeAllViews();
        reactInstanceManager = null;
        reactRootView = null;
    }
}
