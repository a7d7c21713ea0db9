package com.aliyun.alink.page.pageroutor.interceptor;

import android.os.Bundle;

/**
 * The interceptor ARouter.init registers as "TimingURLInterceptor". Nothing in this app gives
 * timing URLs a rewrite, so it lets every URL through unchanged.
 */
public class TimingUrlInterceptor implements UrlInterceptor {

    @Override
    public UrlInterceptorResult handlerUrl(String url, Bundle extras) {
        // Null tells UrlInterceptorManager to keep the URL and extras the earlier interceptors
        // produced.
        return null;
    }
}
