/*
 * Receives exceptions from native module calls for the React Native instance and does nothing with
 * them, so they are neither logged nor rethrown here.
 */
package com.aliyun.alink.open;

import com.aliyun.alink.page.rn.RNActivity;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;

public class RNExceptionHandler implements NativeModuleCallExceptionHandler {
    final RNActivity activity;

    public RNExceptionHandler(RNActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleException(Exception e) {
    }
}
