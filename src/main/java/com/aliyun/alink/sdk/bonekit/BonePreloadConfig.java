/*
 * Supplies fixed preload settings to the React Native instance pool: between 1 and 3 instances of
 * module "Bone", loaded from the bundle URL chosen by BoneKitSDK, with pre-rendering and reuse
 * turned on.
 */
package com.aliyun.alink.sdk.bonekit;

import com.aliyun.alink.alirn.preload.PreloadConfiguration;

final class BonePreloadConfig implements PreloadConfiguration {

    final String bundleUrl;

    BonePreloadConfig(String bundleUrl) {
        this.bundleUrl = bundleUrl;
    }

    @Override
    public int getMinInstanceNumber() {
        return 1;
    }

    @Override
    public int getMaxInstanceNumber() {
        return 3;
    }

    @Override
    public String getBundleUrl() {
        return bundleUrl;
    }

    @Override
    public String getModuleName() {
        return "Bone";
    }

    @Override
    public boolean isPreRenderEnable() {
        return true;
    }

    @Override
    public boolean isReuseEnable() {
        return true;
    }

}
