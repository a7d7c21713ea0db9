package com.aliyun.alink.page.pageroutor.listener;

/**
 * Result of the cloud request for one router config.
 */
public interface ISingleRouterListener {

    /**
     * @param code the bizCode (model name) asked for
     * @param data the router config JSON for it
     */
    void onSuccess(String code, String data);

    /**
     * No code is given on failure, only a message.
     */
    void onFail(String msg);
}
