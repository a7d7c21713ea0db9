package com.aliyun.alink.business.acache;

import java.io.InputStream;

/**
 * Any non-null stream returned must be closed by the caller.
 */
public interface IOfflinePackage {
    /**
     * get offline package file in synchronized way
     * @param url url
     * @return input stream contain the file, null if not found
     */
    InputStream get(String url);

    /**
     * get offline package file in synchronized way
     * @param key offline package key
     * @param path offline package relative path
     * @return input stream contain the file, null if not found
     */
    InputStream get(String key, String path);

    /**
     * get offline package file path in synchronized way
     * @param url url
     * @return file path
     */
    String getFilePath(String url);

    /**
     * get offline package file path in synchronized way
     * @param key offline package key
     * @param path offline package relative path
     * @return file path
     */
    String getFilePath(String key, String path);

    /**
     * get offline package file in asynchronized way
     * @param url url
     * @param listener callback
     * @return ticket operator, it's support cancel and add status callback
     */
    IOfflinePackageTicket getAsync(String url, IOfflinePackageListener listener);

    /**
     * get offline package file in asynchronized way
     * @param key offline package key
     * @param path offline package relative path
     * @param listener callback
     * @return ticket operator, it's support cancel and add status callback
     */
    IOfflinePackageTicket getAsync(String key, String path, IOfflinePackageListener listener);
}
