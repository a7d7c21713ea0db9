package com.aliyun.alink.offlinepackage;

import com.aliyun.alink.business.acache.ocache.OCache;

/**
 * Posts a status change to the task's status listener. A null callback or listener only fails
 * inside run(), not when it is built.
 */
public class StatusNotifier implements Runnable {
    final OCache.CacheTask callbacks;
    final int oldStatus;
    final int newStatus;

    public StatusNotifier(OCache.CacheTask cb, int oldStatus, int newStatus) {
        this.callbacks = cb;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    @Override
    public void run() {
        callbacks.statusListener.onStatusChanged(oldStatus, newStatus);
    }
}
