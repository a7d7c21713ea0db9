package com.aliyun.alink.sdk.bonekit;

import com.aliyun.alink.alirn.usertracker.IUserTracker;

/**
 * Init parameters for {@link BoneKitSDK#init}. cdnEnv and serverEnv are normalised in place by
 * init ("release" unless a known value).
 */
public class BoneKitConfig {
    public String appKey;
    public String appVersion;
    /**
     * LightoppleApplication puts the RN version here, not a version number of this SDK.
     */
    public String sdkVersion;
    public String cdnEnv;
    public String serverEnv;
    public IUserTracker userTracker;
    public boolean isOpenSDK;
    public boolean debuggable;
}
