/*
 * Callback told each time a page's loading step changes.
 */
package com.aliyun.alink.alirn.launch;

public interface OnLoadingStatusChangedListener {
    /**
     * RNContainer's setLoadingStatus passes 0 for args.
     */
    void onLoadingStatusChanged(LoadingStatus status, int args);
}
