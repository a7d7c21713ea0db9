package com.aliyun.alink.sdk.bone.plugins;

import com.aliyun.alink.sdk.bone.plugins.request.BoneRequestPlugin;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;

/**
 * Answers a BoneRequest.sendMtop call, the same way BoneRequestListener answers send.
 */
public class BoneMtopRequestListener extends BoneRequestListener {

    /**
     * Behaves exactly like BoneRequestListener; only the type differs.
     */
    public BoneMtopRequestListener(BoneRequestPlugin plugin, BoneCallback callback) {
        super(plugin, callback);
    }
}
