package com.aliyun.alink.page.pageroutor;

import com.aliyun.alink.page.pageroutor.bean.RouterResult;

/**
 * A routing strategy registered in ArouterConfig: tells whether it accepts a URL and builds the
 * intent for it.
 */
public interface ISubRouter {

    /**
     * A router that returns false for every URL, as VideoRouter does, opens nothing.
     */
    boolean isValidURL(String url);

    /**
     * @return the intent and model for the URL; the intent (or the whole result) is null when this
     * router cannot open it
     */
    RouterResult generateIntent(String url);
}
