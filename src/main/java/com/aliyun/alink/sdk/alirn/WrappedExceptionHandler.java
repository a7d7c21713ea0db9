/*
 * Exception handler installed on each built React instance. It keeps the latest error, forwards it
 * to a host handler when one is attached, and reports it through ErrorReporter.
 */
package com.aliyun.alink.sdk.alirn;

import com.facebook.react.bridge.NativeModuleCallExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public class WrappedExceptionHandler implements NativeModuleCallExceptionHandler {

    NativeModuleCallExceptionHandler mNativeHandler;
    Exception lastError;

    public void setNativeHandler(NativeModuleCallExceptionHandler nativeHandler) {
        mNativeHandler = nativeHandler;
    }

    @Override
    public void handleException(Exception e) {


        RnLog.logError("WrappedNativeModuleCallExceptionHandler", "JS error happen:");
        e.printStackTrace();
        // Kept for build, which reports it as the error for code 4.
        lastError = new RuntimeException(e);

        try {
            if (null != mNativeHandler) {
                mNativeHandler.handleException(e);
            }
        } catch (Exception ex) {
        }

        LoadTracker loadTracker = LoadTracker.getRuntimeStats();
        // With no host attached, as during a preload build, the error goes to the preload stats
        // instead of the runtime stats.
        if (null == mNativeHandler) {
            loadTracker = LoadTracker.getPreloadStats();
        }
        final Map<String, String> map = new HashMap<>(3);
        {
            map.put("type", "runtime_exeption");
            map.put("message", e.getMessage());
            map.put("stack", StackTraces.formatStackTrace(e));
        }
        loadTracker.putInfos(map);
        ErrorReporter.sendRuntimeError(loadTracker);
    }

    public Exception getLastError() {
        return lastError;
    }
}
