package com.aliyun.alink.sdk.bone.plugins.app;

import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;

/**
 * The "BoneApp" plugin that BoneKitSDK registers. It exports no methods.
 */
public class BoneApp extends BaseBonePlugin {
}
