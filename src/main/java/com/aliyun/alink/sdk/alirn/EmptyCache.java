/*
 * A cache that never holds a file: every lookup returns an empty string, whatever the context or
 * URL.
 */
package com.aliyun.alink.sdk.alirn;

import android.content.Context;

import com.aliyun.alink.alirn.cache.Cache;

public class EmptyCache implements Cache {
    @Override
    public String getCacheFile(Context context, String fileUrl) {
        return "";
    }
}
