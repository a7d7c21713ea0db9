// Stand-in for React Native (runs no JS): runs work on, and checks for, the main thread.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {

    public static boolean isOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertOnUiThread() {
        if (!isOnUiThread()) {
            throw new AssertionError("Expected to run on the UI thread, not on " + Thread.currentThread().getName());
        }
    }

    // Runs at once on the main thread; from any other thread it is posted to the main looper.
    public static void runOnUiThread(Runnable runnable) {
        // Unlike React Native, which always posts.
        if (isOnUiThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
