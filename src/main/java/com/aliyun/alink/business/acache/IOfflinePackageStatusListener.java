/*
 * Receives status changes and download progress for an async offline-package lookup.
 */
package com.aliyun.alink.business.acache;

public interface IOfflinePackageStatusListener {
    void onStatusChanged(int status, int error);

    void onDownloadProgress(int current, int total);
}
