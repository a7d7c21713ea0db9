package com.aliyun.alink.alirn.launch;

/**
 * Loading steps of an RN page, each with the progress (0-100) to show for it. The normal path is
 * WaitingInstance -> InstanceReady -> Done; an error keeps the progress where loading stopped.
 */
public enum LoadingStatus {
    WaitingInstance(10),
    GetInstanceError(10),
    InstanceReady(50),
    DownloadBundleError(50),
    Done(100);

    /**
     * Percent for a progress display; for example, InstanceReady and DownloadBundleError both show
     * 50.
     */
    public final int progress;

    LoadingStatus(int progress) {
        this.progress = progress;
    }
}
