package com.aliyun.alink.page.pageroutor.interceptor;

import android.os.Bundle;

/**
 * The URL and extras an interceptor hands on in place of the original ones.
 */
public class UrlInterceptorResult {
    public String url;
    public Bundle bundle;

    /**
     * Either value may be null. The manager hands them to later interceptors as given.
     */
    public UrlInterceptorResult(String url, Bundle bundle) {
        this.url = url;
        this.bundle = bundle;
    }
}
