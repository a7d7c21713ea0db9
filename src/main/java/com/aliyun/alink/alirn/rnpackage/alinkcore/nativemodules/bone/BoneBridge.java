/*
 * Exposes a React Native module named RCTBoneBridge that forwards JavaScript calls to a
 * BoneBridgeNative and pushes native events back into JavaScript. initialize reads the catalyst
 * instance's main executor token by reflection. Only when both the instance and the token are
 * present does it build the EventEmitter, the JsBridgeImpl that the native side uses to reach this
 * module, and the activity and lifecycle listeners. Events emitted before JavaScript calls
 * registerEventEntry are queued and replayed in order at registration. If setup fails, the emitter
 * and native bridge stay null, so emits and successfully parsed calls do nothing.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone;

import android.app.Activity;
import android.text.TextUtils;

import com.aliyun.alink.sdk.alirn.ActivityResultListener;
import com.aliyun.alink.sdk.alirn.BoneCallbackAdapter;
import com.aliyun.alink.sdk.alirn.BundleReloadTask;
import com.aliyun.alink.sdk.alirn.LifecycleListener;
import com.aliyun.alink.sdk.alirn.ReactJsonConverter;
import com.aliyun.alink.sdk.alirn.RnLog;
import com.aliyun.alink.sdk.jsbridge.BoneBridgeNative;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.IJSBridge;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BoneBridge extends ReactContextBaseJavaModule {

    /**
     * Null until initialize succeeds, and null again after onCatalystInstanceDestroy.
     */
    EventEmitter eventEmitter;
    public BoneBridgeNative nativeBridge;

    /**
     * Kept so that setReloadHandler reaches the same object the native bridge holds.
     */
    JsBridgeImpl jsBridge;

    public BoneBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTBoneBridge";
    }

    @Override
    public void initialize() {
        super.initialize();
        final ReactContext reactContext = getReactApplicationContext();
        CatalystInstance instance = reactContext.getCatalystInstance();
        ExecutorToken mMainExecutorToken;
        try {
            // The private field is read by reflection. Any failure, including a null or
            // differently typed instance, is caught, leaves the token null and skips setup.
            Field mainExecToken = CatalystInstanceImpl.class.getDeclaredField("mMainExecutorToken");
            mainExecToken.setAccessible(true);
            mMainExecutorToken = (ExecutorToken)mainExecToken.get(instance);
        } catch (Exception e) {
            RnLog.logError("BoneBridge", "can not get token:" + e.getMessage());
            e.printStackTrace();
            mMainExecutorToken = null;
        }
        if (instance != null && mMainExecutorToken != null) {
            eventEmitter = new EventEmitter(instance, mMainExecutorToken);
            JsBridgeImpl jsBridge = new JsBridgeImpl();
            // The back-reference is set before the native bridge is built so its emit and
            // getCurrentActivity calls reach this module.
            jsBridge.bridge = this;
            nativeBridge = new BoneBridgeNative(reactContext, jsBridge);
            this.jsBridge = jsBridge;
            reactContext.addActivityEventListener(new ActivityResultListener(this));
            reactContext.addLifecycleEventListener(new LifecycleListener(this));
        } else {
            RnLog.logError("BoneBridge", "can not initialize Bone Bridge");
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The native bridge is destroyed and both references cleared so later calls and emits do
        // nothing. jsBridge stays set.
        super.onCatalystInstanceDestroy();
        eventEmitter = null;
        if (nativeBridge != null) {
            nativeBridge.destroy();
        }
        nativeBridge = null;
    }

    @ReactMethod
    public void registerEventEntry(String jsEventMethod) {
        if (eventEmitter != null) {
            // Only the first non-empty name takes effect; later calls are logged and ignored.
            eventEmitter.init(jsEventMethod);
        }
    }

    @ReactMethod
    public void call(final String moduleName, final String methodName, ReadableArray readableArray,
                     final Callback callback) {
        // The adapter wraps the JavaScript callback so the native side reports results through it.
        final BoneCallback bridgeCallback = new BoneCallbackAdapter(this, callback);
        Object[] args = null;
        try {
            args = ReactJsonConverter.toObjectArray(readableArray);
        } catch (Exception e) {
            RnLog.logError("BoneBridge",
                String.format(Locale.ENGLISH, "failed to parse args, moduleName=%s, methodName=%s, args=%s",
                    moduleName, methodName, readableArray));
            e.printStackTrace();
        }
        // Unparseable arguments fail the callback with "4201" without reaching the native bridge.
        // When the native bridge is absent, a parsed call never invokes the callback.
        if (args == null) {
            bridgeCallback.failed("4201", "INVOKE_UNKNOW");
            return;
        }
        if (nativeBridge != null) {
            nativeBridge.call(moduleName, methodName, args, bridgeCallback);
        }
    }

    public void emit(String jsEventName, JSONObject jsonObject) {
        // Starts from an empty map, so a null JSON object or a failed conversion still emits the
        // event with an empty payload.
        WritableMap params = Arguments.createMap();
        if (jsonObject != null) {
            try {
                params = ReactJsonConverter.toWritableMap(jsonObject);
            } catch (Exception e) {
                RnLog.logError("BoneBridge", "emit:can not parse to json : " + jsonObject);
                e.printStackTrace();
            }
        }
        emit(jsEventName, params);
    }

    public void emit(String jsEventName, ReadableMap readableMap) {
        if (eventEmitter != null) {
            eventEmitter.emitEvent(jsEventName, readableMap);
        }
    }

    public void setReloadHandler(ReloadHandler handler) {
        if (jsBridge != null) {
            jsBridge.setReloadHandler(handler);
        }
    }

    /**
     * Calls the registered method on the JavaScript module "BoneEvent" through the catalyst
     * instance, buffering events until init runs.
     */
    static class EventEmitter {

        boolean initialized = false;
        CatalystInstance catalystInstance;
        ExecutorToken executorToken;
        String jsEventMethod;
        List<PendingEvent> pendingEvents = new LinkedList<>();

        public EventEmitter(CatalystInstance catalystInstance, ExecutorToken executorToken) {
            this.catalystInstance = catalystInstance;
            this.executorToken = executorToken;
        }

        void init(String jsEventMethod) {
            if (TextUtils.isEmpty(jsEventMethod)) {
                RnLog.logError("BoneBridge", "invalid methodName");
                return;
            }
            if (initialized) {
                RnLog.logError("BoneBridge", "BoneEventEmitter has been initialized");
                return;
            }

            // The flag is set before the replay so that emitEvent sends directly instead of
            // appending to the list being iterated.
            initialized = true;
            this.jsEventMethod = jsEventMethod;
            if (!pendingEvents.isEmpty()) {
                for (PendingEvent event : pendingEvents) {
                    this.emitEvent(event.eventName, event.payload);
                }
            }
        }

        void emitEvent(String eventName, ReadableMap readableMap) {
            // Events emitted before the JS entry is registered are queued
            if (!initialized) {
                PendingEvent pendingEvent = new PendingEvent();
                pendingEvent.eventName = eventName;
                pendingEvent.payload = readableMap;
                pendingEvents.add(pendingEvent);
                return;
            }
            WritableNativeArray args;
            Object[] params = new Object[] {eventName, readableMap};
            // With a payload the JavaScript method receives [eventName, payload]. A null payload
            // sends an empty argument list, so the event name is not passed either.
            if (readableMap != null) {
                args = Arguments.fromJavaArgs(params);
            } else {
                args = new WritableNativeArray();
            }

            catalystInstance.callFunction(executorToken, "BoneEvent", jsEventMethod, args);
        }

    }

    /**
     * Holds one queued event; the private constructor limits creation to BoneBridge.
     */
    static class PendingEvent {
        String eventName;
        ReadableMap payload;

        private PendingEvent() {}
    }

    public static interface ReloadHandler {
        void reload();
    }

    /**
     * The IJSBridge given to the native bridge. It forwards emits and activity lookup to the
     * owning BoneBridge, and the private constructor means only BoneBridge creates it.
     */
    public static class JsBridgeImpl implements IJSBridge {

        BoneBridge bridge;
        public ReloadHandler reloadHandler;

        private JsBridgeImpl() {}

        @Override
        public void emit(String eventName, JSONObject params) {
            bridge.emit(eventName, params);
        }

        @Override
        public Activity getCurrentActivity() {
            return bridge.getCurrentActivity();
        }

        @Override
        public void reload() {
            // Reload runs only once a handler is set, posted to the UI thread as a
            // BundleReloadTask built from this object.
            if (reloadHandler != null) {
                UiThreadUtil.runOnUiThread(new BundleReloadTask(this));
            }
        }

        public void setReloadHandler(ReloadHandler handler) {
            reloadHandler = handler;
        }
    }

}
