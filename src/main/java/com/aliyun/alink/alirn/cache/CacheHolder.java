package com.aliyun.alink.alirn.cache;

import com.aliyun.alink.sdk.alirn.EmptyCache;

/**
 * Holds the bundle cache the runtime asks; until one is set it caches nothing.
 */
public class CacheHolder {
    Cache cache = new EmptyCache();

    public Cache getCache() {
        return cache;
    }

    /**
     * Null is stored as given; getCache then returns null.
     */
    public void setCache(Cache cache) {
        this.cache = cache;
    }
}
