/*
 * Runnable that asks the JsBridgeImpl's reloadHandler to reload. Any exception, a null handler
 * included, is logged and printed, so it never propagates out of run into the thread that runs the
 * task.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;

public class BundleReloadTask implements Runnable {
    final BoneBridge.JsBridgeImpl jsBridge;

    public BundleReloadTask(BoneBridge.JsBridgeImpl jsBridge) {
        this.jsBridge = jsBridge;
    }

    @Override
    public void run() {
        try {
            jsBridge.reloadHandler.reload();
        } catch (Exception e) {
            RnLog.logError("BoneBridge", "exception happen");
            e.printStackTrace();
        }
    }
}
