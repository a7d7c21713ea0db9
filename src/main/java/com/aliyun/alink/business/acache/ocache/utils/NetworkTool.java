package com.aliyun.alink.business.acache.ocache.utils;

import android.content.Context;

import com.aliyun.alink.sdk.alirn.RnUtils;

/**
 * Network check used by the offline cache before downloading; same contract as
 * {@link RnUtils#isNetworkAvailable(Context)}.
 */
public class NetworkTool {

    public boolean isNetworkAvailable(Context context) {
        // Delegates, so the offline cache and the RN loader judge the network the same way.
        return RnUtils.isNetworkAvailable(context);
    }
}
