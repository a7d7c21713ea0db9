/*
 * Finishes the wrapped RNActivity when React Native falls back to the default back-button action.
 */
package com.aliyun.alink.open;

import com.aliyun.alink.page.rn.RNActivity;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ActivityBackHandler implements DefaultHardwareBackBtnHandler {
    final RNActivity activity;

    public ActivityBackHandler(RNActivity activity) {
        this.activity = activity;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        this.activity.finish();
    }
}
