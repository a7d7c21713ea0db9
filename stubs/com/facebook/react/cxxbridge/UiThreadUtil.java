// Stand-in for React Native (runs no JS): the same main-thread helper under the package name
// ReactInstanceWrapper imports; it hands over to com.facebook.react.bridge.UiThreadUtil.
package com.facebook.react.cxxbridge;

public class UiThreadUtil {

    public static void runOnUiThread(Runnable runnable) {
        com.facebook.react.bridge.UiThreadUtil.runOnUiThread(runnable);
    }
}
