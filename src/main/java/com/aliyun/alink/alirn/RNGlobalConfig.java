package com.aliyun.alink.alirn;

import com.aliyun.alink.alirn.cache.CacheHolder;
import com.aliyun.alink.alirn.launch.LaunchOptionsFactory;
import com.aliyun.alink.alirn.rnpackage.biz.BizPackageHolder;
import com.aliyun.alink.alirn.usertracker.UserTrackerHolder;

/**
 * Process-wide settings of the RN runtime, set by BoneKitSDK. The holder getters never return
 * null: an unset (or nulled) holder is replaced by an empty one. The launch options factory may
 * be null; the instance builder then uses its own default.
 */
public class RNGlobalConfig {
    public static boolean debuggable = false;
    public static String boneKey = "";
    public static String cdnEnv = "release";
    public static String serverEnv = "release";

    static CacheHolder cacheHolder;
    static UserTrackerHolder userTrackerHolder;
    static BizPackageHolder bizPackageHolder;
    static LaunchOptionsFactory launchOptionsFactory;

    /**
     * Returns the same holder until a setter replaces it; anything set on the old holder does not
     * carry over.
     */
    public static CacheHolder getCacheHolder() {
        if (cacheHolder == null) {
            cacheHolder = new CacheHolder();
        }
        return cacheHolder;
    }

    /**
     * Null is allowed; the next get makes a fresh empty holder.
     */
    public static void setCacheHolder(CacheHolder holder) {
        cacheHolder = holder;
    }

    public static UserTrackerHolder getUserTrackerHolder() {
        if (userTrackerHolder == null) {
            userTrackerHolder = new UserTrackerHolder();
        }
        return userTrackerHolder;
    }

    public static void setUserTrackerHolder(UserTrackerHolder holder) {
        userTrackerHolder = holder;
    }

    public static BizPackageHolder getBizPackageHolder() {
        if (bizPackageHolder == null) {
            bizPackageHolder = new BizPackageHolder();
        }
        return bizPackageHolder;
    }

    public static void setBizPackageHolder(BizPackageHolder holder) {
        bizPackageHolder = holder;
    }

    /**
     * May be null; startOwnInstance then falls back to BundleLaunchOptionsFactory.
     */
    public static LaunchOptionsFactory getLaunchOptionsFactory() {
        return launchOptionsFactory;
    }

    public static void setLaunchOptionsFactory(LaunchOptionsFactory factory) {
        launchOptionsFactory = factory;
    }
}
