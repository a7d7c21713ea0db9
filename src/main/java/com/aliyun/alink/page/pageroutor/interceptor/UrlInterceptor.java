package com.aliyun.alink.page.pageroutor.interceptor;

import android.os.Bundle;

/**
 * Looks at a URL before it is routed and may change it and its extras.
 */
public interface UrlInterceptor {

    /**
     * @return the new URL and extras, or null to leave them as they are
     */
    UrlInterceptorResult handlerUrl(String url, Bundle extras);
}
