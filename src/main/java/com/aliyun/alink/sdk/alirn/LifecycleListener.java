/*
 * Relays React Native host lifecycle events (resume, pause, destroy) to the bridge's native side,
 * with one dispatch call per event.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.facebook.react.bridge.LifecycleEventListener;

public class LifecycleListener implements LifecycleEventListener {

    final BoneBridge bridge;

    public LifecycleListener(BoneBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onHostResume() {
        // Every handler checks nativeBridge first because it may be null; while it is, the event
        // is silently dropped rather than throwing.
        if (bridge.nativeBridge != null) {
            bridge.nativeBridge.dispatchOnResume();
        }
    }

    @Override
    public void onHostPause() {
        if (bridge.nativeBridge != null) {
            bridge.nativeBridge.dispatchOnPause();
        }
    }

    @Override
    public void onHostDestroy() {
        if (bridge.nativeBridge != null) {
            bridge.nativeBridge.dispatchOnDestroy();
        }
    }
}
