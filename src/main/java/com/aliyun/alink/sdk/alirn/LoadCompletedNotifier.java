package com.aliyun.alink.sdk.alirn;

/**
 * Runnable carrying the completion arguments so they can be delivered later on the main thread.
 */
class LoadCompletedNotifier implements Runnable {
    final CallbackDispatcher dispatcher;
    final LoadCallback callback;
    final String uriOrBundle;
    final String errCode;
    final Exception err;

    /**
     * The callback must be non-null, since run calls it without a check. The dispatcher is held
     * but not used by run.
     */
    LoadCompletedNotifier(CallbackDispatcher dispatcher, LoadCallback callback, String uriOrBundle, String errCode, Exception err) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.uriOrBundle = uriOrBundle;
        this.errCode = errCode;
        this.err = err;
    }

    @Override
    public void run() {
        // exception and errCode are passed through as given; either may be null.
        callback.onBundleLoadCompleted(uriOrBundle, errCode, err);
    }
}
