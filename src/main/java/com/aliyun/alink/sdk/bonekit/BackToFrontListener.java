/*
 * Forwards the app's return-to-foreground notice from ConfigLoader to the SimpleConfigManager
 * given at construction; onEnterFront is empty, so only onBackToFront has an effect.
 */
package com.aliyun.alink.sdk.bonekit;

import com.aliyun.alink.business.configmanager.SimpleConfigManager;

final class BackToFrontListener implements ConfigLoader.AppVisibilityListener {

    final SimpleConfigManager configManager;

    BackToFrontListener(SimpleConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public void onEnterFront() {

    }

    @Override
    public void onBackToFront() {
        configManager.onBackToFront();
    }
}
