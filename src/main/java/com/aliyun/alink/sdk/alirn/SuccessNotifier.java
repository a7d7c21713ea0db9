package com.aliyun.alink.sdk.alirn;

/**
 * Runnable that delivers onSuccess on the dispatcher's thread.
 */
class SuccessNotifier implements Runnable {
    final CallbackDispatcher dispatcher;
    final LoadCallback callback;
    final String uriOrBundle;

    SuccessNotifier(CallbackDispatcher dispatcher, LoadCallback callback, String uriOrBundle) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.uriOrBundle = uriOrBundle;
    }

    @Override
    public void run() {
        callback.onSuccess(uriOrBundle);
    }
}
