// Stand-in for React Native (runs no JS): the process-wide default exception handler, used by an
// instance that was built without a handler of its own.
package com.facebook.react.devsupport;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;

public class NativeModuleCallExceptionHandlerProvider {
    private static volatile NativeModuleCallExceptionHandler defaultHandler;

    public static void setDefaultNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
        defaultHandler = handler;
    }

    public static NativeModuleCallExceptionHandler getDefaultNativeModuleCallExceptionHandler() {
        return defaultHandler;
    }
}
