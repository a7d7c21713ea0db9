/*
 * Debug listener that logs each move of the React bridge between idle and busy, tagged with the
 * interface's simple name. Builder.buildReactInstanceManagerWrapper attaches it only when
 * RNGlobalConfig.debuggable is true.
 */
package com.aliyun.alink.sdk.alirn;

import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;

class BridgeIdleListener implements NotThreadSafeBridgeIdleDebugListener {
    final ReactInstanceWrapper.Builder builder;

    BridgeIdleListener(ReactInstanceWrapper.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void onTransitionToBridgeIdle() {
        RnLog.logDebug(NotThreadSafeBridgeIdleDebugListener.class.getSimpleName(), "onTransitionToBridgeIdle");
    }

    @Override
    public void onTransitionToBridgeBusy() {
        RnLog.logDebug(NotThreadSafeBridgeIdleDebugListener.class.getSimpleName(), "onTransitionToBridgeBusy");
    }
}
