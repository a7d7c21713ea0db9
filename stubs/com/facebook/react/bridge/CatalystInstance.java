// Stand-in for React Native (runs no JS): the bridge between native modules and JS.
package com.facebook.react.bridge;

public interface CatalystInstance {
    void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener);

    // A call into the JS module's method.
    void callFunction(ExecutorToken executorToken, String module, String method, WritableNativeArray arguments);

    // An object whose method calls become calls into the JS module of that name.
    <T> T getJSModule(Class<T> jsInterface);

    <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface);

    // Tells every native module that the instance is gone.
    void destroy();

    boolean isDestroyed();
}
