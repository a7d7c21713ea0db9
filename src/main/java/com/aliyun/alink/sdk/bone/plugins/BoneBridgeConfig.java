package com.aliyun.alink.sdk.bone.plugins;

/**
 * Settings the plugins read.
 */
public class BoneBridgeConfig {

    /**
     * True when the app calls the open APIs (mtop.openalink.*), false for mtop.alink.*; set by
     * BoneKitSDK before the plugins are registered.
     */
    public static boolean isOpenSDK;
}
