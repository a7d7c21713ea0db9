/*
 * Runnable that build posts to the main looper. It stamps the preload "load" time and starts
 * creating the React context in the background. The builder gets the result from
 * InitializedListener's future, not from this task.
 */
package com.aliyun.alink.sdk.alirn;

import com.facebook.react.ReactInstanceManager;

class CreateContextTask implements Runnable {
    private static final String TAG = "ReactInstanceManagerWrapper.Builder";

    final ReactInstanceWrapper.Builder builder;
    final ReactInstanceManager readyReactInstanceManager;

    CreateContextTask(ReactInstanceWrapper.Builder builder, ReactInstanceManager readyReactInstanceManager) {
        this.builder = builder;
        this.readyReactInstanceManager = readyReactInstanceManager;
    }

    @Override
    public void run() {
        RnLog.logDebug(TAG, "createReactContextInBackground Start");
        {
            LoadTracker.getPreloadStats().recordTimestamp("load");
        }
        readyReactInstanceManager.createReactContextInBackground();
    }
}
