/*
 * Runnable that builder runs on the UI thread to start the named module in a pre-created root view
 * with the launch options. It then stamps the preload "render" time. After posting it, the builder
 * blocks on PerformanceTrackerModule.waitBoneReady until JS signals it is about to render.
 */
package com.aliyun.alink.sdk.alirn;

import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

class RenderTask implements Runnable {
    private static final String TAG = "ReactInstanceManagerWrapper.Builder";

    final ReactInstanceWrapper.Builder builder;
    final ReactRootView view;
    final ReactInstanceManager manager;
    final String moduleName;
    final Bundle bundle;

    RenderTask(ReactInstanceWrapper.Builder builder, ReactRootView view, ReactInstanceManager manager, String moduleName, Bundle bundle) {
        this.builder = builder;
        this.view = view;
        this.manager = manager;
        this.moduleName = moduleName;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        view.startReactApplication(manager, moduleName, bundle);
        {
            LoadTracker.getPreloadStats().recordTimestamp("render");
        }
        RnLog.logDebug(TAG, "startReactApplication");
    }
}
