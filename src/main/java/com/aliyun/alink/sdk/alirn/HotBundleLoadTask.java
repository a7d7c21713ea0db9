/*
 * Runnable that gets a JS bundle by URL and loads it into a CatalystInstanceImpl, telling the
 * HotLoaderModule's listener when loading starts and how it ended. run first asks HotLoaderModule
 * for a cached file path. When there is none and the network is up, it falls back to
 * BundleDownloader, then loads the file with a JSBundleLoader file loader. Timestamps named
 * download, load and render are recorded in LoadTracker's runtime stats around these steps.
 * Notices go out through the module's CallbackDispatcher.
 */
package com.aliyun.alink.sdk.alirn;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.alirn.cache.CacheHolder;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader.HotLoaderModule;
import com.facebook.react.cxxbridge.CatalystInstanceImpl;
import com.facebook.react.cxxbridge.JSBundleLoader;

public class HotBundleLoadTask implements Runnable {
    final HotLoaderModule hotLoaderModule;
    final String bundleUrl;
    final Context context;
    final CacheHolder cacheHolder;
    final CatalystInstanceImpl catalystInstance;

    public HotBundleLoadTask(HotLoaderModule hotLoaderModule,
                             String bundleUrl,
                             Context context,
                             CacheHolder cacheHolder,
                             CatalystInstanceImpl catalystInstance) {
        this.hotLoaderModule = hotLoaderModule;
        this.bundleUrl = bundleUrl;
        this.context = context;
        this.cacheHolder = cacheHolder;
        this.catalystInstance = catalystInstance;
    }

    public void run() {
        //加载内容
        RnLog.logDebug("HotLoader", "onBundleLoadStart");
        // The start is reported through dispatchLoadStart; the final result always goes through
        // dispatchLoadCompleted, even on success.
        if (hotLoaderModule.hotLoadListener != null) {
            hotLoaderModule.callbackDispatcher.dispatchLoadStart(hotLoaderModule.hotLoadListener, bundleUrl);
        }

        // Set only in the catch block, so the listener receives an exception only together with
        // the status other.
        Exception exception = null;
        // Stays "other" when the download gives no path with the network up.
        String errorCode = "other";

        try {
            LoadTracker.getRuntimeStats().recordTimestamp("download");
            //去下载bundle
            String filePath = HotLoaderModule.getCachedFilePath(context, bundleUrl, cacheHolder);
            // An empty path means there is no cached copy; a cache hit skips both the network
            // check and the download.
            if (TextUtils.isEmpty(filePath)) {
                //没有在磁盘缓存中找到，直接下载
                RnLog.logDebug("HotLoader", "getDownloadedFilePath: check network ");
                boolean networkAvailable = RnUtils.isNetworkAvailable(context);
                // Without a network the path stays empty, the load step is skipped, and the
                // listener receives no_network.
                if (!networkAvailable) {
                    errorCode = "no_network";
                } else {
                    RnLog.logDebug("HotLoader", "getDownloadedFilePath: before download ");
                    //开始下载
                    BundleDownloader bundleDownloader = BundleDownloader.getInstance(context);
                    // If this also returns an empty path, errorCode stays other and no exception
                    // is passed on.
                    filePath = bundleDownloader.getLocalFile(context, bundleUrl);
                    RnLog.logDebug("HotLoader", "getDownloadedFilePath: after download : " + filePath);
                }
            }
            LoadTracker.getRuntimeStats().recordTimestamp("load");
            //加载bundle到页面上
            if (!TextUtils.isEmpty(filePath)) {
                //需要自己加载
                JSBundleLoader.createFileLoader(filePath).loadScript(catalystInstance);
                // success is set only after loadScript returns; if loadScript throws, the catch
                // reports other instead.
                errorCode = "success";
            }
            LoadTracker.getRuntimeStats().recordTimestamp("render");
        } catch (Exception e) {
            exception = e;
            errorCode = "other";
            RnLog.logError("HotLoader", "load bundle file failed:" + e.getMessage());
            e.printStackTrace();
        }

        //传出去
        if (hotLoaderModule.hotLoadListener != null) {
            // The final status is success, no_network or other. The listener field is read again
            // here, so its value at this moment decides whether this call is made.
            hotLoaderModule.callbackDispatcher.dispatchLoadCompleted(hotLoaderModule.hotLoadListener, bundleUrl, errorCode, exception);
        }

        RnLog.logDebug("HotLoader", "onBundleLoadCompleted");
    }
}
