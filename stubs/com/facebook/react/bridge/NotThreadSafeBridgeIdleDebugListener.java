// Stand-in for React Native (runs no JS): told when the bridge starts and stops working on calls into JS.
package com.facebook.react.bridge;

public interface NotThreadSafeBridgeIdleDebugListener {
    void onTransitionToBridgeIdle();

    void onTransitionToBridgeBusy();
}
