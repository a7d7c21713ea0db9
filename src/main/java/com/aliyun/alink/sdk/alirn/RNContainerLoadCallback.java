/*
 * Adapts ReadyCallback to an RNContainer: a loaded instance is passed to the container, and a
 * failure only sets its status to GetInstanceError, discarding the error code, message and
 * exception.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.RNContainer;
import com.aliyun.alink.alirn.launch.LoadingStatus;

public class RNContainerLoadCallback implements ReadyCallback {

    final RNContainer container;

    public RNContainerLoadCallback(RNContainer container) {
        this.container = container;
    }

    @Override
    public void onLoaded(ReactInstanceWrapper reactInstanceWrapper) {
        container.onInstanceLoaded(reactInstanceWrapper);
    }

    @Override
    public void onLoadFailed(int errorCode, String error, Exception e) {
        container.setLoadingStatus(LoadingStatus.GetInstanceError);
    }
}
