/*
 * Debug listener that logs when a view hierarchy update is enqueued and when it finishes, tagged
 * with the interface's simple name. It is installed on UIManagerModule only when
 * RNGlobalConfig.debuggable is true.
 */
package com.aliyun.alink.sdk.alirn;

import com.facebook.react.uimanager.debug.NotThreadSafeViewHierarchyUpdateDebugListener;

class ViewHierarchyListener implements NotThreadSafeViewHierarchyUpdateDebugListener {
    final ReactInstanceWrapper.Builder builder;

    ViewHierarchyListener(ReactInstanceWrapper.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void onViewHierarchyUpdateEnqueued() {
        RnLog.logDebug(NotThreadSafeViewHierarchyUpdateDebugListener.class.getSimpleName(), "onViewHierarchyUpdateEnqueued");
    }

    @Override
    public void onViewHierarchyUpdateFinished() {
        RnLog.logDebug(NotThreadSafeViewHierarchyUpdateDebugListener.class.getSimpleName(), "onViewHierarchyUpdateFinished");
    }
}
