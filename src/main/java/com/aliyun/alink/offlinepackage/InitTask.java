/*
 * Loads the cache index from disk on the thread that CacheManager starts. If loading throws
 * IOException, it logs the error and calls OCache destroy; in both cases it then logs every loaded
 * entry as JSON.
 */
package com.aliyun.alink.offlinepackage;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.acache.ocache.OCache;
import com.aliyun.alink.utils.ALog;

import java.io.IOException;

class InitTask implements Runnable {
    final CacheManager manager;

    InitTask(CacheManager manager) {
        this.manager = manager;
    }

    @Override public void run() {
        try {
            manager.loadFromDisk();
        } catch (IOException e) {
            ALog.e("OCacheManager", "init cache failed, so delete all file");
            e.printStackTrace();
            OCache.getDefault().destroy();
        }
        ALog.d("OCacheManager", "initialized, " + JSON.toJSONString(manager.getAllEntries()));
    }
}
