/*
 * Keeps one process-wide map from the remaining part of a panel URL to its plugin; registering an
 * existing key replaces the earlier plugin, and unregistering an absent key does nothing.
 */
package com.aliyun.alink.page.pageroutor.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Panel plugins by rest-of-URL.
 */
public class PanelPluginManager {

    private static final PanelPluginManager instance = new PanelPluginManager();

    private final Map<String, IPanelPlugin> plugins = new HashMap<>();

    public static PanelPluginManager getInstance() {
        return instance;
    }

    public void registerPlugin(String restOfUrl, IPanelPlugin plugin) {
        plugins.put(restOfUrl, plugin);
    }

    public void unRegisterPlugin(String restOfUrl) {
        plugins.remove(restOfUrl);
    }
}
