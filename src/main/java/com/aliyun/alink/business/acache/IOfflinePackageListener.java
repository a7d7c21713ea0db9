/*
 * Receives the outcome of an async lookup: onSuccess with the file stream, otherwise onFailed.
 */
package com.aliyun.alink.business.acache;

import java.io.InputStream;

public interface IOfflinePackageListener {
    void onSuccess(InputStream inputStream);
    void onFailed();
}
