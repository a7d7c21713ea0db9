package com.aliyun.alink.alirn.preload;

/**
 * What the instance pool preloads: the base bundle and module, how many instances, and whether
 * they are pre-rendered and reused.
 */
public interface PreloadConfiguration {
    int getMinInstanceNumber();

    int getMaxInstanceNumber();

    /**
     * The base bundle preloaded instances start on, before a page bundle is hot-loaded into them.
     */
    String getBundleUrl();

    String getModuleName();

    boolean isPreRenderEnable();

    boolean isReuseEnable();
}
