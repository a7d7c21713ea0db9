/*
 * Receives the outcome of obtaining a React instance: the wrapped instance on success, or an error
 * code, message and exception on failure.
 */
package com.aliyun.alink.sdk.alirn;

public interface ReadyCallback {
    public void onLoaded(ReactInstanceWrapper reactInstanceWrapper);
    public void onLoadFailed(int errorCode, String error, Exception e);
}
