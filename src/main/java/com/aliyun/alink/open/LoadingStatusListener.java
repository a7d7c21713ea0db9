package com.aliyun.alink.open;

import com.aliyun.alink.alirn.launch.LoadingStatus;
import com.aliyun.alink.alirn.launch.OnLoadingStatusChangedListener;
import com.aliyun.alink.page.rn.RNActivity;

public class LoadingStatusListener implements OnLoadingStatusChangedListener {
    final RNActivity activity;

    public LoadingStatusListener(RNActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingStatusChanged(LoadingStatus status, int args) {
        int progress = status.progress;
        this.activity.progressBar.setProgress(progress);
        if (LoadingStatus.Done == status) {
            this.activity.progressBar.setVisibility(8);
        } else if (LoadingStatus.WaitingInstance == status) {
        } else {
            if (LoadingStatus.InstanceReady == status) {
            } else if (LoadingStatus.DownloadBundleError == status) {
            } else if (LoadingStatus.GetInstanceError == status) {
            }
        }
    }
}
