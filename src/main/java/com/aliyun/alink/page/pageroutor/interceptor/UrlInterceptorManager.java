package com.aliyun.alink.page.pageroutor.interceptor;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the URL interceptors by name and runs them, in registration order, on each URL before
 * it is routed.
 */
public class UrlInterceptorManager {

    private static final UrlInterceptorManager instance = new UrlInterceptorManager();

    /**
     * A LinkedHashMap keeps interceptors in registration order. Re-registering a name swaps the
     * interceptor but keeps its original place.
     */
    private final Map<String, UrlInterceptor> handlers = new LinkedHashMap<>();

    public static UrlInterceptorManager getInstance() {
        return instance;
    }

    /**
     * A name already registered is replaced.
     */
    public void registerHandler(String name, UrlInterceptor handler) {
        handlers.put(name, handler);
    }

    /**
     * Each interceptor sees the URL and extras as the ones before it left them.
     *
     * @return the changed URL and extras, or null when no interceptor changed them
     */
    public UrlInterceptorResult handlerUrl(String url, Bundle extras) {
        UrlInterceptorResult result = null;
        for (UrlInterceptor handler : handlers.values()) {
            // Once any interceptor returns a result, later ones get that result's url and bundle.
            // A later null return leaves the last result standing.
            UrlInterceptorResult r = result == null
                    ? handler.handlerUrl(url, extras)
                    : handler.handlerUrl(result.url, result.bundle);
            if (r != null) {
                result = r;
            }
        }
        return result;
    }
}
