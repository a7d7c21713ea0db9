/*
 * Thin wrapper over android.util.Log. Debug messages print only when RNGlobalConfig.debuggable is
 * set, and logInfo goes through logError under the tag RNLog, so it always prints at error level.
 */
package com.aliyun.alink.sdk.alirn;

import android.util.Log;

import com.aliyun.alink.alirn.RNGlobalConfig;

public class RnLog {
    public static void logDebug(String tag, String message) {
        if (RNGlobalConfig.debuggable) {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String message) {
        logError("RNLog", message);
    }

    /**
     * 该方法总是输出.
     */
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
