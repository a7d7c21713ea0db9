package com.aliyun.alink.page.pageroutor.listener;

import android.content.Intent;

/**
 * A router listener that also wants the device panel URL and intent just before the panel is
 * started.
 */
public interface IPanelListener {

    boolean isDevicePanel(String url, Intent intent);
}
