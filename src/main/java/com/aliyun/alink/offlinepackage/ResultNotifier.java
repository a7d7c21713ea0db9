/*
 * Wraps one result callback: running it passes the stored Result to the task's listener, on
 * whatever thread runs this Runnable.
 */
package com.aliyun.alink.offlinepackage;

import com.aliyun.alink.business.acache.ocache.OCache;
import com.aliyun.alink.business.acache.ocache.Result;

public class ResultNotifier implements Runnable {
    final OCache.CacheTask task;
    final Result result;

    public ResultNotifier(OCache.CacheTask task, Result result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        task.listener.onResult(result);
    }
}
