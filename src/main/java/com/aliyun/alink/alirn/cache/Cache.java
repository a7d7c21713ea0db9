package com.aliyun.alink.alirn.cache;

import android.content.Context;

/**
 * Maps a bundle URL to a local file; an empty or unusable path means "not cached".
 */
public interface Cache {
    /**
     * Callers treat an empty result as a miss and may then download the bundle.
     */
    String getCacheFile(Context context, String url);
}
