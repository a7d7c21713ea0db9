/*
 * Wraps one status callback: running it passes the stored old and new status values to the task's
 * status listener, on whatever thread runs this Runnable.
 */
package com.aliyun.alink.offlinepackage;

import com.aliyun.alink.business.acache.ocache.OCache;

public class StatusNotifier implements Runnable {
    final OCache.CacheTask task;
    final int oldStatus;
    final int newStatus;

    public StatusNotifier(OCache.CacheTask task, int oldStatus, int newStatus) {
        this.task = task;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    @Override
    public void run() {
        task.statusListener.onStatusChanged(oldStatus, newStatus);
    }
}
