/*
 * Keeps one process-wide pool of preloaded React Native instance wrappers, built by a
 * ReactInstanceWrapperFactory and handed out on the UI thread. A wrapper moves between three
 * lists: finished builds go into readyInstances unless a waiting async callback takes them first,
 * handed-out wrappers are tracked in activeInstances, and recycled wrappers wait in
 * reusableInstances to be matched again by bundle URL. Every public method except getInstance and
 * isEnable does nothing until initialize has succeeded. Taking a ready instance, or finishing a
 * build, starts another build while ready instances are below the configured minimum. A low-memory
 * signal empties the reusable list and blocks recycling for 30 seconds.
 */
package com.aliyun.alink.alirn.preload;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aliyun.alink.sdk.alirn.ErrorReporter;
import com.aliyun.alink.sdk.alirn.LoadTracker;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapper;
import com.aliyun.alink.sdk.alirn.ReactInstanceWrapperFactory;
import com.aliyun.alink.sdk.alirn.ReadyCallback;
import com.aliyun.alink.sdk.alirn.RnLog;
import com.aliyun.alink.sdk.alirn.StackTraces;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReactInstanceManagerWrapperPool {
    /**
     * Created on the first getInstance call and never reset, so the pool and its lists live as
     * long as the process.
     */
    private static ReactInstanceManagerWrapperPool instance = null;
    private static final String TAG = "ReactInstanceManagerWrapperPool";

    /**
     * Both flags are set only by a successful initialize, and no shown code clears them.
     */
    boolean enabled = false;
    boolean initialized = false;

    /**
     * Uptime in milliseconds of the last onLowMemory call. Until the first call it is 0, so during
     * the first 30 s of uptime isRecentlyLowMemory is already true: at uptime 10,000, 10,000 - 0 <
     * 30,000.
     */
    long lastLowMemoryTime = 0L;

    ReactInstanceWrapperFactory preloader;
    Context context;
    PreloadConfiguration configuration;
    /**
     * Callbacks from async requests that found no instance, served first-in first-out by
     * WrapperCreateListener.
     */
    List<ReadyCallback> pendingListeners = new LinkedList<>();
    /**
     * Built wrappers not yet handed out, taken from the front.
     */
    List<ReactInstanceWrapper> readyInstances = new LinkedList<>();
    /**
     * Recycled wrappers matched by exact bizUrl, holding at most one per URL and at most
     * maxInstanceNumber in total, with the oldest evicted first.
     */
    List<ReactInstanceWrapper> reusableInstances = new LinkedList<>();
    /**
     * Wrappers currently handed out; recycle removes them before it decides whether to keep or
     * destroy.
     */
    List<ReactInstanceWrapper> activeInstances = new LinkedList<>();

    public static ReactInstanceManagerWrapperPool getInstance() {
        if (null == instance) {
            instance = new ReactInstanceManagerWrapperPool();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context 全局 Context
     * @param config  预加载配置
     */
    public void initialize(Application context, PreloadConfiguration config) {
        if (initialized) {
            RnLog.logError(TAG, "has initialized react instance pool");
            return;
        }
        if (config == null) {
            RnLog.logError(TAG, "initialize with empty configuration");
            return;
        }
        if (TextUtils.isEmpty(config.getBundleUrl())) {
            RnLog.logError(TAG, "initialize with empty bundleUrl");
            return;
        }
        if (TextUtils.isEmpty(config.getModuleName())) {
            RnLog.logError(TAG, "initialize with empty moduleName");
            return;
        }
        // The minimum must be 1 to 3 and the maximum between the minimum and 5. For example, min 2
        // with max 4 passes, while min 2 with max 1 fails.
        if (config.getMinInstanceNumber() <= 0 || config.getMinInstanceNumber() > 3) {
            RnLog.logError(TAG, "initialize with invalid active instance number");
            return;
        }
        if (config.getMaxInstanceNumber() < config.getMinInstanceNumber() || config.getMaxInstanceNumber() > 5) {
            RnLog.logError(TAG, "initialize with invalid active instance number");
            return;
        }
        if (config.isReuseEnable() && !config.isPreRenderEnable()) {
            RnLog.logError(TAG, "to use reuse, must enable pre render");
            return;
        }

        // The flags are set only after every check passes, so a rejected configuration leaves the
        // pool uninitialized and initialize can be called again.
        initialized = true;
        enabled = true;
        this.context = context;
        this.configuration = config;

        // The listener is attached before the first build starts, so the first result already
        // reaches WrapperCreateListener.
        this.preloader = new ReactInstanceWrapperFactory(context, config);
        this.preloader.setListener(new WrapperCreateListener());
        this.preloader.triggerBuild();
    }

    public boolean isEnable() {
        return enabled;
    }

    /**
     * With a null bundle the reusable list is skipped and only a ready instance can be returned.
     */
    public ReactInstanceWrapper getReactInstanceManagerWrapper() {
        return getReactInstanceManagerWrapper(null, null, null);
    }

    /**
     * 获取 ReactInstanceWrapper
     * 如果没有可用实例，则返回 null
     *
     * @return ReactInstanceWrapper
     */
    public ReactInstanceWrapper getReactInstanceManagerWrapper(String bizJsBundle, String bizPage, String initialProps) {
        // The lists are plain LinkedLists that the build callbacks also change on the UI thread,
        // so all access stays on that one thread.
        UiThreadUtil.assertOnUiThread();

        if (!initialized) {
            RnLog.logError(TAG, "ReactInstanceManagerWrapper can not be invoke, initialize first");
            return null;
        }

        ReactInstanceWrapper wrapper = null;
        // Reuse is tried only with a bundle and with reuse enabled. The key combines bundle, page
        // and props through appendQueryParams and must equal a cached wrapper's getBizUrl exactly.
        if (!TextUtils.isEmpty(bizJsBundle) && configuration.isReuseEnable()) {
            String reactUrl = ReactInstanceWrapper.appendQueryParams(bizJsBundle, bizPage, initialProps);
            wrapper = takeReusableInstance(reactUrl);
            RnLog.logDebug(TAG,
                String.format(Locale.ENGLISH, "findFromReusableInstanceWrappers:reactInstanceManagerWrapper=%s, bizJs=%s",
                    wrapper == null ? "null" : "instance",
                    bizJsBundle));
        }
        if (wrapper == null) {
            // Falls back to a ready instance, which may also start a replenishing build.
            wrapper = takeReadyInstance();
            RnLog.logDebug(TAG,
                String.format(Locale.ENGLISH, "findFromInstanceWrappers:reactInstanceManagerWrapper=%s", wrapper == null ? "null" : "instance"));
        }
        if (wrapper != null) {
            // Recorded as active so that a later recycle can remove it.
            this.activeInstances.add(wrapper);
        }
        RnLog.logDebug(TAG, String.format("getReactInstanceManagerWrapper return %s", wrapper == null ? "null" : "instance"));
        return wrapper;
    }

    @SuppressWarnings("unused")
    public void getReactInstanceManagerWrapperAsync(ReadyCallback readyCallback) {
        getReactInstanceManagerWrapperAsync(null, null, null, readyCallback);
    }

    /**
     * 异步获取 ReactInstanceWrapper
     * 如果没有可用实例，则回调等待新实例
     */
    public void getReactInstanceManagerWrapperAsync(String bizJsBundle, String bizPage, String initialProps,
                                                    ReadyCallback readyCallback) {
        // An uninitialized pool or a null callback returns silently, and the callback is then
        // never invoked.
        if (!initialized) {
            RnLog.logError(TAG, "getReactInstanceManagerWrapperAsync can not be invoke, initialize first");
            return;
        }

        if (null == readyCallback) {
            RnLog.logError(TAG, "OnReactInstanceReadyListener can not be null");
            return;
        }

        // The synchronous path runs first, and on a hit the callback runs at once on the calling
        // thread.
        ReactInstanceWrapper reactInstanceWrapper = getReactInstanceManagerWrapper(bizJsBundle, bizPage, initialProps);
        if (reactInstanceWrapper != null) {
            // getReactInstanceManagerWrapper has already added this wrapper to activeInstances.
            try {
                readyCallback.onLoaded(reactInstanceWrapper);
            } catch (Exception e) {
                RnLog.logError(TAG, "exception happen in OnReactInstanceReadyListener.onReady");
                e.printStackTrace();
            }
        } else {
            // The callback is served by a later build in arrival order. Only the head of the queue
            // receives an onReady per build result; a failed build fails the whole queue.
            pendingListeners.add(readyCallback);
            // A new build starts only if none is running, because a running build's result goes to
            // the head of the queue.
            if (!this.preloader.isBuilding()) {
                this.preloader.triggerBuild();
            } else {
                RnLog.logDebug(TAG, "waiting building");
            }
        }
    }

    /**
     * 回收 ReactInstanceWrapper
     */
    public void recycle(ReactInstanceWrapper reactInstanceManagerWrapper) {
        if (!initialized) {
            RnLog.logError(TAG, "recycle can not be invoke, initialize first");
            return;
        }

        UiThreadUtil.assertOnUiThread();
        if (reactInstanceManagerWrapper != null) {
            // Host listeners are released and the wrapper is dropped from activeInstances before
            // the keep-or-destroy decision, so even a destroyed wrapper is no longer tracked.
            reactInstanceManagerWrapper.releaseHostListeners();
            activeInstances.remove(reactInstanceManagerWrapper);
            // Keeping a wrapper needs reuse enabled, no low-memory signal in the last 30 s, and
            // the wrapper reporting ready; otherwise it is destroyed.
            boolean canRecycle = canRecycleInstance(reactInstanceManagerWrapper);
            RnLog.logDebug(TAG,
                String.format(Locale.ENGLISH, "recycle:%b,bizJs=%s", canRecycle, reactInstanceManagerWrapper.getBizUrl()));
            if (!canRecycle) {
                reactInstanceManagerWrapper.destroy();
                return;
            }

            // Null entries are dropped and any cached wrapper with the same bizUrl is destroyed,
            // so the newest wrapper for a URL replaces the older one.
            Iterator<ReactInstanceWrapper> iterator = reusableInstances.iterator();
            while (iterator.hasNext()) {
                ReactInstanceWrapper wrapper = iterator.next();
                if (wrapper == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(reactInstanceManagerWrapper.getBizUrl(), wrapper.getBizUrl())) {
                    iterator.remove();
                    wrapper.destroy();
                }
            }

            // Added at the tail. Past the maximum, the head (the oldest recycled wrapper) is
            // evicted; for example, with max 3, three cached wrappers plus this one evicts the
            // first.
            reusableInstances.add(reactInstanceManagerWrapper);
            if (reusableInstances.size() > configuration.getMaxInstanceNumber()) {
                ReactInstanceWrapper removedInstance = reusableInstances.remove(0);
                removedInstance.destroy();
            }
        }
    }

    /**
     * 系统内存不足
     */
    public void onLowMemory() {
        if (!initialized) {
            RnLog.logError(TAG, "recycle can not be invoke, initialize first");
            return;
        }
        UiThreadUtil.assertOnUiThread();
        // The time is recorded before clearing so that canRecycleInstance refuses recycling for
        // the next 30 s. Ready and active instances are left untouched.
        recordLowMemoryTime();
        if (!reusableInstances.isEmpty()) {
            for (ReactInstanceWrapper instance : reusableInstances) {
                instance.destroy();
            }
            reusableInstances.clear();
        }
    }

    /**
     * Does the same cleanup as onLowMemory but records no time, so recycling works again right
     * away.
     */
    public void clearInstances() {
        if (!initialized) {
            RnLog.logError(TAG, "recycle can not be invoke, initialize first");
            return;
        }
        UiThreadUtil.assertOnUiThread();
        if (!reusableInstances.isEmpty()) {
            for (ReactInstanceWrapper instance : reusableInstances) {
                instance.destroy();
            }
            reusableInstances.clear();
        }
    }

    void recordLowMemoryTime() {
        this.lastLowMemoryTime = SystemClock.uptimeMillis();
    }

    boolean isRecentlyLowMemory() {
        // A 30,000 ms window: a low-memory signal at uptime 100,000 blocks recycling until uptime
        // 130,000.
        return SystemClock.uptimeMillis() - lastLowMemoryTime < 30000L;
    }

    boolean canRecycleInstance(ReactInstanceWrapper reactInstance) {
        return configuration.isReuseEnable() && !isRecentlyLowMemory() && reactInstance.isReady();
    }

    /**
     * Walks the reusable list, dropping wrappers whose context is no longer active. It removes and
     * returns the first wrapper with an equal bizUrl, or returns null.
     */
    ReactInstanceWrapper takeReusableInstance(String reactUrl) {
        if (reusableInstances == null || reusableInstances.isEmpty()) {
            return null;
        }
        Iterator<ReactInstanceWrapper> iterator = reusableInstances.iterator();
        while (iterator.hasNext()) {
            ReactInstanceWrapper wrapper = iterator.next();
            if (!wrapper.isContextActive()) {
                RnLog.logError(TAG, "find destroyed react instance manager wrapper from reusable react instance wrappers");
                iterator.remove();
            } else if (TextUtils.equals(reactUrl, wrapper.getBizUrl())) {
                iterator.remove();
                return wrapper;
            }
        }
        return null;
    }

    ReactInstanceWrapper takeReadyInstance() {
        // An empty list returns here, before the replenish check, so no build is started on this
        // path.
        if (readyInstances == null || readyInstances.isEmpty()) {
            return null;
        }
        // Inactive wrappers at the front are discarded until an active one is found and removed.
        Iterator<ReactInstanceWrapper> iterator = readyInstances.iterator();
        ReactInstanceWrapper wrapper = null;
        while (iterator.hasNext()) {
            ReactInstanceWrapper next = iterator.next();
            if (!next.isContextActive()) {
                RnLog.logError(TAG, "find destroyed react instance manager wrapper");
                iterator.remove();
            } else {
                wrapper = next;
                iterator.remove();
                break;
            }
        }

        // Replenishes after a take. With min 2 and one wrapper left, a build starts unless one is
        // already running.
        if (readyInstances.size() < this.configuration.getMinInstanceNumber() && !this.preloader.isBuilding()) {
            this.preloader.triggerBuild();
        }

        return wrapper;
    }

    /**
     * Receives each build result from the factory on the UI thread, one build at a time.
     */
    class WrapperCreateListener implements ReadyCallback {

        @Override
        public void onLoaded(final ReactInstanceWrapper reactInstance) {
            UiThreadUtil.assertOnUiThread();

            RnLog.logDebug(TAG, "create react instance success");
            // A result goes to the oldest waiting callback and counts as active; with no waiter it
            // is stocked as ready.
            if (pendingListeners.isEmpty()) {
                readyInstances.add(reactInstance);
            } else {
                activeInstances.add(reactInstance);
                ReadyCallback callback = pendingListeners.remove(0);
                try {
                    callback.onLoaded(reactInstance);
                } catch (Exception e) {
                    RnLog.logError(TAG, "exception happen in OnReactInstanceReadyListener.onReady");
                    e.printStackTrace();
                }
            }

            // Builds one at a time until the ready list reaches the minimum, and a build handed to
            // a waiter does not count. With min 2, one waiter and no ready wrappers, three builds
            // run.
            if (readyInstances.size() < configuration.getMinInstanceNumber()) {
                preloader.triggerBuild();
            }
        }

        @Override
        public void onLoadFailed(int errorCode, String errorMessage, Exception ex) {
            UiThreadUtil.assertOnUiThread();

            RnLog.logError(TAG, "create react instance failed caused by " + errorCode + ", detail:" + errorMessage);

            // Only error code 2 is reported through sendDownloadFailed, with the exception's
            // message and formatted stack added to the preload stats; a null exception gives an
            // empty message.
            if (2 == errorCode) {
                LoadTracker tracker = LoadTracker.getPreloadStats();
                Map<String, String> extras = new HashMap<>(2);
                extras.put("message", ex == null ? "" : ex.getMessage());
                extras.put("stack", StackTraces.formatStackTrace(ex));
                tracker.putInfos(extras);
                ErrorReporter.sendDownloadFailed(tracker);
            }

            // A failed build fails every waiting caller, so none is left waiting for a build that
            // is not started.
            while (!pendingListeners.isEmpty()) {
                ReadyCallback listener = pendingListeners.remove(0);
                // Exceptions from a listener are swallowed so the remaining listeners are still
                // notified. No retry build is started here; the next async request starts one if
                // none is running.
                try {
                    listener.onLoadFailed(errorCode, errorMessage, ex);
                } catch (Exception ignore) {
                }
            }
        }
    }
}
