/*
 * Shows React Native loading progress on the activity's progress bar.
 */
package com.aliyun.alink.open;

import android.view.View;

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
        // The progress is set for every status, including error statuses. Only Done hides the bar;
        // every other status leaves its visibility as it was, so after an error the bar stays
        // visible at that status's progress.
        this.activity.progressBar.setProgress(status.progress);
        if (LoadingStatus.Done == status) {
            this.activity.progressBar.setVisibility(View.GONE);
        } else if (LoadingStatus.WaitingInstance == status) {
        } else {
            if (LoadingStatus.InstanceReady == status) {
            } else if (LoadingStatus.DownloadBundleError == status) {
            } else if (LoadingStatus.GetInstanceError == status) {
            }
        }
    }
}
