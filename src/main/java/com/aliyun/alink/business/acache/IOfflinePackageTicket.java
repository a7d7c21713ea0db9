/*
 * Handle for an async lookup that can cancel it or attach a status listener; the constants are its
 * status codes.
 */
package com.aliyun.alink.business.acache;

public interface IOfflinePackageTicket {
    int STATUS_WAITING = 0;
    int STATUS_START = 1;
    int STATUS_HIT_CACHE = 2;
    int STATUS_DOWNLOAD = 3;
    int STATUS_DOWNLOAD_SUCCESS = 4;
    int STATUS_FAILED = 5;
    int STATUS_CANCELLED = 6;

    /**
     * Both methods return the ticket for chaining.
     */
    IOfflinePackageTicket cancel();
    IOfflinePackageTicket setOnStatusListener(IOfflinePackageStatusListener onStatusListener);
}
