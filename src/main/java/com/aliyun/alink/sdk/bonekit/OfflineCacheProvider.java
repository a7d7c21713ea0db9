/*
 * Maps a URL to a cached file path by asking the offline package store, so React Native loads can
 * come from local files.
 */
package com.aliyun.alink.sdk.bonekit;

import android.content.Context;

import com.aliyun.alink.alirn.cache.Cache;
import com.aliyun.alink.business.acache.AOfflinePackage;

final class OfflineCacheProvider implements Cache {

    @Override
    public String getCacheFile(Context context, String url) {
        return AOfflinePackage.instance(context).getFilePath(url);
    }

}
