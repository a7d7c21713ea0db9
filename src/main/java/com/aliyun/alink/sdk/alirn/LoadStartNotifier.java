/*
 * Holds the callback and the bundle URL or name so CallbackDispatcher can post the start notice to
 * its handler; run uses only the callback, not the stored dispatcher.
 */
package com.aliyun.alink.sdk.alirn;

/**
 * Runnable that delivers onBundleLoadStart on the dispatcher's thread.
 */
class LoadStartNotifier implements Runnable {
    final CallbackDispatcher dispatcher;
    final LoadCallback callback;
    final String uriOrBundle;

    LoadStartNotifier(CallbackDispatcher dispatcher, LoadCallback callback, String uriOrBundle) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.uriOrBundle = uriOrBundle;
    }

    @Override
    public void run() {
        callback.onBundleLoadStart(uriOrBundle);
    }
}
