package com.aliyun.alink.sdk.bone.plugins.system;

import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;

/**
 * The "BoneSystem" plugin that BoneKitSDK registers. It exports no methods.
 */
public class BoneSystem extends BaseBonePlugin {
}
