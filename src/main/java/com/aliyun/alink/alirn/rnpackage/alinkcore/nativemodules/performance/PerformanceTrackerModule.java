/*
 * Runs a "PerformanceTracker" React Native module that answers JS callbacks with frame-rate, CPU,
 * memory and disk figures, and passes bundle load events to the JS BoneBootStrap module.
 * initialize starts an FpsDebugFrameCallback and a main-looper handler that resets its counters
 * every second, so readings cover roughly the last second; onCatalystInstanceDestroy stops both.
 * Load start and end events that arrive before JS calls onBoneWillRender are held and replayed at
 * that call; after it they are emitted straight away. waitBoneReady lets a native thread block
 * until that JS call, through a settable future.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;

import com.aliyun.alink.alirn.rnpackage.alinkcore.javascriptmodules.bone.BoneBootStrap;
import com.aliyun.alink.sdk.alirn.CpuMonitor;
import com.aliyun.alink.sdk.alirn.ErrorReporter;
import com.aliyun.alink.sdk.alirn.LoadTracker;
import com.aliyun.alink.sdk.alirn.ReactJsonConverter;
import com.aliyun.alink.sdk.alirn.RnLog;
import com.aliyun.alink.sdk.alirn.StorageStats;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.OnBatchCompleteListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.modules.debug.FpsDebugFrameCallback;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PerformanceTrackerModule extends ReactContextBaseJavaModule implements Handler.Callback, OnBatchCompleteListener {

    public static final String MODULE_NAME = "PerformanceTracker";
    FpsDebugFrameCallback fpsCallback;
    Handler handler;


    /**
     * Switches to true once, in onBoneWillRender; the module never sets it back.
     */
    AtomicBoolean boneReady = new AtomicBoolean(false);
    /**
     * Completed by onBoneWillRender. waitBoneReady sets it to null after a successful wait, which
     * is why onBoneWillRender checks for null.
     */
    SimpleSettableFuture<Boolean> boneReadyFuture = new SimpleSettableFuture<>();
    /**
     * Only the latest pending event of each kind is kept; a later onLoadStart or onLoadEnd before
     * readiness overwrites the earlier one.
     */
    Bundle loadStartBundle;
    Bundle loadEndBundle;

    public PerformanceTrackerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();

        fpsCallback = new FpsDebugFrameCallback(Choreographer.getInstance(), this.getReactApplicationContext());
        fpsCallback.start();

        // reset the fps counters every 1s
        handler = new Handler(Looper.getMainLooper(), this);
        // Message 0 is handled by this module's handleMessage, which resets the counters and
        // schedules the next message 0, making a one-second loop.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

        // Drops the pending reset so the loop stops.
        handler.removeMessages(0);
        handler = null;

        // With fpsCallback null, getFpsInfo returns an empty map and handleMessage stops
        // rescheduling.
        if (null != fpsCallback) {
            fpsCallback.stop();
            fpsCallback = null;
        }


    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Only message 0 is used. Returning true marks every message as handled.
            case 0:
                if (null != fpsCallback) {
                    fpsCallback.reset();
                    // The next reset is scheduled only while the frame callback exists.
                    handler.sendEmptyMessageDelayed(0, 1000);
                }

                break;
            default:

                break;

        }

        return true;
    }

    @ReactMethod
    public void getFpsInfo(Callback cb) {
        WritableMap writableMap = Arguments.createMap();
        // Before initialize or after destroy, the callback gets an empty map.
        if (null != fpsCallback) {
            writableMap.putDouble("fps", fpsCallback.getFPS());
            // Expected frames minus counted frames since the last reset: 60 expected and 54
            // counted gives 6 dropped.
            writableMap.putInt("droppedFrames", fpsCallback.getExpectedNumFrames() - fpsCallback.getNumFrames());
            writableMap.putDouble("jsFps", fpsCallback.getJSFPS());
        }
        cb.invoke(writableMap);
    }

    @ReactMethod
    public void getCPUInfo(Callback cb) {
        WritableMap writableMap = Arguments.createMap();
        CpuMonitor.CpuUsage usage = CpuMonitor.getCpuUsage();
        writableMap.putInt("CPUNumber", CpuMonitor.getCpuCount());
        // Total CPU use is 100 minus the idle share, truncated by the int cast: idle 72.5 gives
        // 27.5, reported as 27.
        writableMap.putInt("CPURate", (int) (100.0f - usage.idlePercent));
        writableMap.putInt("appCPURate", (int) usage.processPercent);
        cb.invoke(writableMap);
    }

    @ReactMethod
    public void getMemoryInfo(Callback cb) {
        WritableMap writableMap = Arguments.createMap();
        Runtime runtime = Runtime.getRuntime();
        // Bytes become whole MiB by integer division: 268435456 bytes gives 256.
        writableMap.putInt("free", (int) (runtime.freeMemory() / 1024L / 1024L));
        writableMap.putInt("total", (int) (runtime.totalMemory() / 1024L / 1024L));
        writableMap.putInt("max", (int) (runtime.maxMemory() / 1024L / 1024L));
        cb.invoke(writableMap);
    }

    @ReactMethod
    public void getDiskInfo(Callback cb) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("sdcardSize", (int) StorageStats.getExternalTotalMb());
        writableMap.putInt("sdcardAvailableSize", (int)StorageStats.getExternalAvailableMb());
        // The internal total is converted from bytes to MiB here; the other three values come from
        // StorageStats already in MB.
        writableMap.putInt("dataSize", (int) (StorageStats.getInternalTotalBytes() / 1024 / 1024));
        writableMap.putInt("dataAvailableSize", (int)StorageStats.getInternalAvailableMb());
        cb.invoke(writableMap);
    }

    @Override
    public void onBatchComplete() {
        // Only logs each completed batch.
        RnLog.logDebug(PerformanceTrackerModule.class.getSimpleName(), "onBatchComplete");
    }

    /**
     * 骨骼渲染之前调用接口
     */
    @ReactMethod
    public void onBoneWillRender(ReadableMap params) {
        RnLog.logDebug(PerformanceTrackerModule.class.getSimpleName(), "onBoneWillRender");
        // Reading the field into a local means the null check and set use the same reference, even
        // if waitBoneReady clears the field between them.
        SimpleSettableFuture<Boolean> readyFuture = this.boneReadyFuture;
        if (readyFuture != null) {
            readyFuture.set(true);
        }

        // From now on onLoadStart, onLoadEnd and onReused emit straight away.
        boneReady.set(true);

        BoneBootStrap boneBootStrap = getBoneBootStrap();
        if (null != boneBootStrap) {
            // Replays the held events in start-then-end order. If BoneBootStrap can't be obtained,
            // they are not sent.
            if (null != loadStartBundle) {
                boneBootStrap.emit("loadStart", ReactJsonConverter.toWritableMapFromBundle(loadStartBundle));
            }
            if (null != loadEndBundle) {
                boneBootStrap.emit("loadEnd", ReactJsonConverter.toWritableMapFromBundle(loadEndBundle));
            }
        }
    }

    /**
     * Blocks up to 10 seconds; a timeout surfaces as TimeoutException. Returns at
     * once if the bone is already ready.
     */
    public void waitBoneReady() throws InterruptedException, ExecutionException, TimeoutException {
        try {
            // Once ready, it returns without touching the future. Otherwise it blocks on the
            // future, and any exception it throws, checked or not, passes through rethrowUnchecked
            // unchanged.
            if (!boneReady.get()) {
                this.boneReadyFuture.get(10, TimeUnit.SECONDS);
                // The field is cleared only after a wait that did not throw.
                boneReadyFuture = null;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws  T {
        throw (T) th;
    }

    /**
     * 骨骼渲染完成调用接口
     */
    @ReactMethod
    public void onBoneRenderCompleted(ReadableMap params) {
        RnLog.logDebug(PerformanceTrackerModule.class.getSimpleName(), "onBoneRenderCompleted");
        // Stamps "end" on the preload stats before sending them, so the report includes this
        // moment.
        LoadTracker.getPreloadStats().recordTimestamp("end");
        ErrorReporter.sendPreloadPerformance();
    }

    /**
     * 业务渲染完成调用接口
     */
    @ReactMethod
    public void onBizRenderCompleted(ReadableMap params) {
        RnLog.logDebug(PerformanceTrackerModule.class.getSimpleName(), "onBizRenderCompleted");
        // Same as onBoneRenderCompleted, but for the runtime stats.
        LoadTracker.getRuntimeStats().recordTimestamp("end");
        ErrorReporter.sendRuntimePerformance();
    }

    public void onLoadStart(Bundle bundle) {
        // Before readiness the bundle is held for onBoneWillRender to replay. After it, the event
        // is emitted now and dropped if BoneBootStrap is unavailable.
        if (!boneReady.get()) {
            loadStartBundle = bundle;
        } else {
            BoneBootStrap boneBootStrap = getBoneBootStrap();
            if (null != boneBootStrap) {
                boneBootStrap.emit("loadStart", ReactJsonConverter.toWritableMapFromBundle(bundle));
            }

        }
    }

    public void onLoadEnd(Bundle bundle) {
        if (!boneReady.get()) {
            loadEndBundle = bundle;
        } else {
            BoneBootStrap boneBootStrap = getBoneBootStrap();
            if (null != boneBootStrap) {
                boneBootStrap.emit("loadEnd", ReactJsonConverter.toWritableMapFromBundle(bundle));
            }
        }
    }

    public void onReused(Bundle bundle) {
        // Reuse events are never held, so any that arrive before onBoneWillRender are lost.
        if (boneReady.get()) {
            BoneBootStrap boneBootStrap = getBoneBootStrap();
            if (null != boneBootStrap) {
                boneBootStrap.emit("loadReused", ReactJsonConverter.toWritableMapFromBundle(bundle));
            }
        }
    }

    /**
     * Returns null when the context or catalyst instance is missing; otherwise it returns the
     * bridge's handle for the JS module.
     */
    BoneBootStrap getBoneBootStrap() {
        BoneBootStrap boneBootStrap = null;
        ReactContext reactContext = this.getReactApplicationContext();
        if (null != reactContext) {
            CatalystInstance catalystInstance = reactContext.getCatalystInstance();
            if (null != catalystInstance) {
                boneBootStrap = catalystInstance.getJSModule(BoneBootStrap.class);
            }
        }
        return boneBootStrap;
    }

}
