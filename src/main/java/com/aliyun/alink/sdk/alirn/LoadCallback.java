package com.aliyun.alink.sdk.alirn;

public interface LoadCallback {
    void onSuccess(String bundleUrl);

    /**
     * status is a short code such as "success", "no_network" or "other".
     */
    void onFail(String bundleUrl, String status, Exception error);


}
