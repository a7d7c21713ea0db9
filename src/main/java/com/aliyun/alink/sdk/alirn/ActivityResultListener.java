/*
 * Forwards activity results from React Native to the bridge's native side, so native code that
 * started an activity receives its result; new intents are ignored.
 */
package com.aliyun.alink.sdk.alirn;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.facebook.react.bridge.ActivityEventListener;

public class ActivityResultListener implements ActivityEventListener {

    final BoneBridge bridge;

    public ActivityResultListener(BoneBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onActivityResult(
            Activity activity,
            int requestCode,
            int resultCode,
            Intent data) {
        // nativeBridge may be null, and while it is, results are dropped rather than causing a
        // failure.
        if (bridge.nativeBridge != null) {
            bridge.nativeBridge.dispatchOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
