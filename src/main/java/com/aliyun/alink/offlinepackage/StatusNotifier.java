package com.aliyun.alink.offlinepackage;

import com.aliyun.alink.business.acache.ocache.OCache;

/**
 * Posts a status change to the task's status listener. A null callback or listener only fails
 * inside run(), not when it is built.
 */
public class StatusNotifier implements Runnable {
    final OCache.CacheTask callbacks;
    final int status;
    final int progress;

    public StatusNotifier(OCache.CacheTask cb, int status, int progress) {
        this.callbacks = cb;
        this.status = status;
        this.progress = progress;
    }

    @Override
    public void run() {
        callbacks.statusListener.onStatusChanged(status, progress);
    }
}
