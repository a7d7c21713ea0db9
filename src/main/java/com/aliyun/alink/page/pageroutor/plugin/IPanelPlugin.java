package com.aliyun.alink.page.pageroutor.plugin;

/**
 * A plugin for a device panel, registered by the rest of the panel URL.
 */
public interface IPanelPlugin {
}
