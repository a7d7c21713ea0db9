package com.aliyun.alink.sdk.alirn;

import com.facebook.react.ReactInstanceManager;

/**
 * Posted to the main thread: createReactContextInBackground is started from there, while the
 * builder's thread waits on the future.
 */
class CreateContextTask implements Runnable {
    private static final String TAG = "ReactInstanceManagerWrapper.Builder";

    final ReactInstanceWrapper.Builder builder;
    final ReactInstanceManager readyReactInstanceManger;

    CreateContextTask(ReactInstanceWrapper.Builder builder, ReactInstanceManager readyReactInstanceManger) {
        this.builder = builder;
        this.readyReactInstanceManger = readyReactInstanceManger;
    }

    @Override
    public void run() {
        RnLog.logDebug(TAG, "createReactContextInBackground Start");
        {
            LoadTracker.getPreloadStats().recordTimestamp("load");
        }
        readyReactInstanceManger.createReactContextInBackground();
    }
}
