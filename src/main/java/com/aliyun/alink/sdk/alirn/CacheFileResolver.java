/*
 * Only the URL's last path segment is kept, so two URLs ending in the same file name resolve to
 * the same local path.
 */
package com.aliyun.alink.sdk.alirn;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.aliyun.alink.alirn.RNGlobalConfig;

import java.io.File;

/**
 * 本地存储位置解析：debug时根路径为外部存储，否则为应用files目录，再拼接url中的文件名；
 */
class CacheFileResolver {

    Context context;

    public CacheFileResolver(Context context) {
        this.context = context;
    }

    /**
     * 解析url对应的本地文件路径, 失败时返回空字符串
     */
    public String resolveLocalPath(String url) {
        File cacheDir = null;
        if (RNGlobalConfig.debuggable) {
            cacheDir = Environment.getExternalStorageDirectory();
        } else {
            cacheDir = context.getFilesDir();
        }
        try {
            // A null or nonexistent directory skips straight to the empty-string result.
            if (cacheDir != null && cacheDir.exists()) {
                String remoteFilePath = Uri.parse(url).getPath();
                // For a URL path such as /a/b/index.bundle, lastIndexOf finds the final slash and
                // the substring keeps "/index.bundle", which is appended to the directory path; a
                // path without any slash gives -1, substring throws, and the catch leads to an
                // empty string.
                String subFilePath = remoteFilePath.substring(remoteFilePath.lastIndexOf("/"));
                return cacheDir.getPath() + subFilePath;
            }
        } catch (Exception e) {
            RnLog.logInfo("maybe url is invalid");
            e.printStackTrace();
        }
        return "";
    }

}
