/*
 * Static helpers for a network check, for clearing Fresco's in-memory image caches, and for
 * checking that a path names a non-empty regular file. They return false or do nothing on null
 * input or on a caught failure instead of throwing.
 */
package com.aliyun.alink.sdk.alirn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;

public class RnUtils {
    public static String TAG = "RNUtil";
    private static String FRAME_BASE_FILE = "frame_base.js";
    private static int BUFFER_SIZE = 8192;

    /**
     * 判断是否有网络.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            } else {
                NetworkInfo netWorkInfo = connectivityManager.getActiveNetworkInfo();
                if (netWorkInfo != null) {
                    // True only when the active network is both available and connected or
                    // connecting; no active network counts as offline.
                    return netWorkInfo.isAvailable() && netWorkInfo.isConnectedOrConnecting();
                } else {
                    return false;
                }
            }
        }
    }


    public static void clearImageMemoryCache() {
        try {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            if (imagePipeline != null) {
                // Only memory caches are cleared; disk caches are left untouched.
                imagePipeline.clearMemoryCaches();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isFileAvailable(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                // Requires an existing regular file longer than 0 bytes, so an empty file or a
                // directory gives false.
                if ((file != null) && file.isFile() && file.exists() && (file.length() > 0)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
