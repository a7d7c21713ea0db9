package com.aliyun.alink.page.pageroutor;

import com.aliyun.alink.page.pageroutor.bean.RouterResult;

/**
 * Router for the in-APK video provisioning page. This app has no such page, so the router
 * accepts no URL and builds no intent.
 */
public class VideoRouter implements ISubRouter {

    @Override
    public boolean isValidURL(String url) {
        return false;
    }

    @Override
    public RouterResult generateIntent(String url) {
        // Null, to match isValidURL rejecting everything, so callers must handle a null
        // RouterResult.
        return null;
    }
}
