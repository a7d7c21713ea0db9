/*
 * Receives bundle-load progress; in the shown code, status is success, no_network or other, and
 * error is null unless loading threw.
 */
package com.aliyun.alink.sdk.alirn;

public interface LoadCallback {
    void onBundleLoadStart(String bundleUrl);

    void onBundleLoadCompleted(String bundleUrl, String status, Exception error);


}
