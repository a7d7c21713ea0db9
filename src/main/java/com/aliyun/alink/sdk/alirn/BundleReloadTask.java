package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;

/**
 * Failures during reload are logged and swallowed so the posting thread keeps running.
 */
public class BundleReloadTask implements Runnable {
    final BoneBridge.JsBridgeImpl bundleHolder;

    public BundleReloadTask(BoneBridge.JsBridgeImpl bundleHolder) {
        this.bundleHolder = bundleHolder;
    }

    @Override
    public void run() {
        try {
            bundleHolder.reloadHandler.reload();
        } catch (Exception e) {
            RnLog.logError("BoneBridge", "exception happen");
            e.printStackTrace();
        }
    }
}
