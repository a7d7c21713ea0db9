package com.aliyun.alink.sdk.jsbridge;

import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin classes by the module name JS calls them by. Shared by all bridges; registering a name
 * again replaces its class.
 */
public class BonePluginRegistry {

    /**
     * Guarded by the class lock. A bridge reads this only when it first makes an instance, so
     * registering a name again does not change instances already made.
     */
    private static final Map<String, Class<? extends BaseBonePlugin>> plugins = new HashMap<>();

    public static synchronized void register(String name, Class<? extends BaseBonePlugin> pluginClass) {
        plugins.put(name, pluginClass);
    }

    /**
     * @return the class registered under name, or null
     */
    public static synchronized Class<? extends BaseBonePlugin> getPluginClass(String name) {
        return plugins.get(name);
    }
}
