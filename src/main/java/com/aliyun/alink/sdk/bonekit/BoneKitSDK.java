/*
 * Initializes the kit in one call. init validates the context, the config and appKey, resolves the
 * Application and normalizes the environment names, then runs setupBridge, setupConfig and
 * setupReactNative in that order. setupBridge registers the JS bridge plugins under their names.
 * setupConfig starts the config manager with a foreground listener and the offline package store.
 * setupReactNative fills RNGlobalConfig with the environment, cache, user tracker, extra package,
 * launch options and a preload pool. The normalized cdnEnv feeds both the React Native globals and
 * the preload bundle URL.
 */
package com.aliyun.alink.sdk.bonekit;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.alirn.RNGlobalConfig;
import com.aliyun.alink.alirn.cache.CacheHolder;
import com.aliyun.alink.alirn.preload.ReactInstanceManagerWrapperPool;
import com.aliyun.alink.alirn.rnpackage.biz.BizPackageHolder;
import com.aliyun.alink.alirn.usertracker.IUserTracker;
import com.aliyun.alink.alirn.usertracker.UserTrackerHolder;
import com.aliyun.alink.business.acache.AOfflinePackage;
import com.aliyun.alink.business.configmanager.SimpleConfigManager;
import com.aliyun.alink.sdk.bone.plugins.BoneBridgeConfig;
import com.aliyun.alink.sdk.bone.plugins.app.BoneApp;
import com.aliyun.alink.sdk.bone.plugins.deviceconfig.BoneDeviceHotspotConfigure;
import com.aliyun.alink.sdk.bone.plugins.deviceconfig.BoneDeviceWifiConfigure;
import com.aliyun.alink.sdk.bone.plugins.devicewatcher.BoneDeviceWatcher;
import com.aliyun.alink.sdk.bone.plugins.request.BoneRequestPlugin;
import com.aliyun.alink.sdk.bone.plugins.router.BoneRTCRouter;
import com.aliyun.alink.sdk.bone.plugins.system.BoneSystem;
import com.aliyun.alink.sdk.bone.plugins.useraccount.BoneUserAccount;
import com.aliyun.alink.sdk.bone.plugins.ut.BoneUTBridgePlugin;
import com.aliyun.alink.sdk.jsbridge.BonePluginRegistry;
import com.aliyun.alink.sdk.rn.external.ALinkExternalPackage;
import com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont.BoneReactTextShadowNode;

import java.util.Locale;

/**
 * 配置方法的调用顺序：
 * <br>
 * setupBridge -> setupConfig -> setupReactNative
 */
public class BoneKitSDK {

    /**
     * Throws IllegalArgumentException on a null context, a null config or an empty appKey before
     * any setup runs. It also rewrites the caller's config fields cdnEnv and serverEnv in place.
     */
    public static void init(Context context, BoneKitConfig config) {
        Application application;

        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (config == null) {
            throw new IllegalArgumentException("config can not be null");
        }

        if (TextUtils.isEmpty(config.appKey)) {
            throw new IllegalArgumentException("appkey can not be empty");
        }

        // An Activity or other context is swapped for its application context, because the setup
        // calls below take an Application.
        if (context instanceof Application) {
            application = (Application) context;
        } else {
            application = (Application) context.getApplicationContext();
        }

        // Only "test" and "alpha" are kept; any other value, null included, becomes "release", so
        // "prod" turns into "release".
        if (!"test".equals(config.cdnEnv) && !"alpha".equals(config.cdnEnv)) {
            config.cdnEnv = "release";
        }

        // Only "daily", "pre" and "sandbox" are kept; any other server environment, null included,
        // becomes "release".
        if (!"daily".equals(config.serverEnv) && !"pre".equals(config.serverEnv)
                && !"sandbox".equals(config.serverEnv)) {
            config.serverEnv = "release";
        }

        // Runs in the order the class comment requires: bridge, then config, then React Native.
        setupBridge(config.isOpenSDK);
        setupConfig(application, config.appKey, config.appVersion, config.cdnEnv);
        setupReactNative(application, config.cdnEnv, config.serverEnv, config.sdkVersion, config.userTracker,
                config.isOpenSDK, config.debuggable);
    }

    static void setupBridge(boolean isOpenSDK) {
        // Stored as a global in BoneBridgeConfig before the plugins are registered; the same flag
        // later chooses the preload bundle path in setupReactNative.
        BoneBridgeConfig.isOpenSDK = isOpenSDK;

        // 注册插件
        BonePluginRegistry.register("BoneSystem", BoneSystem.class);
        BonePluginRegistry.register("BoneApp", BoneApp.class);
        // Apart from the first two literal names, each plugin is registered under its own name
        // constant, so JS callers must use those strings.
        BonePluginRegistry.register(BoneRequestPlugin.API_SERVER_NAME, BoneRequestPlugin.class);
        BonePluginRegistry.register(BoneUserAccount.API_NAME, BoneUserAccount.class);
        BonePluginRegistry.register(BoneUTBridgePlugin.API_NAME, BoneUTBridgePlugin.class);
        BonePluginRegistry.register(BoneRTCRouter.NAME, BoneRTCRouter.class);
        BonePluginRegistry.register(BoneDeviceWatcher.API_NAME, BoneDeviceWatcher.class);
        BonePluginRegistry.register(BoneDeviceWifiConfigure.API_NAME, BoneDeviceWifiConfigure.class);
        BonePluginRegistry.register(BoneDeviceHotspotConfigure.API_NAME, BoneDeviceHotspotConfigure.class);
    }

    static void setupConfig(Application application, String appKey, String appVersion, String cdnEnv) {

        // 启动底层服务
        SimpleConfigManager configManager = SimpleConfigManager.getInstance(application);
        // The listener links each return to the foreground with configManager.onBackToFront.
        new ConfigLoader().load(application, new BackToFrontListener(configManager));
        // Creates the offline package store here; OfflineCacheProvider later reaches it again
        // through AOfflinePackage.instance.
        AOfflinePackage.instance(application);
    }

    static void setupReactNative(Application application, String cdnEnv, String serverEnv,
                                 String sdkVersion, IUserTracker userTracker, boolean isOpenSDK, boolean debuggable) {

        // 配置环境
        RNGlobalConfig.debuggable = debuggable;
        RNGlobalConfig.boneKey = "";
        RNGlobalConfig.cdnEnv = cdnEnv;
        RNGlobalConfig.serverEnv = serverEnv;

        // 设置 cache 实现
        CacheHolder cacheHolder = new CacheHolder();
        // React Native cache lookups resolve URLs to local files through the offline package
        // store.
        cacheHolder.setCache(new OfflineCacheProvider());
        RNGlobalConfig.setCacheHolder(cacheHolder);

        // 设置 UserTracker 实现
        UserTrackerHolder userTrackerHolder = new UserTrackerHolder();
        userTrackerHolder.setUserTracker(userTracker);
        RNGlobalConfig.setUserTrackerHolder(userTrackerHolder);

        // 设置额外的 Package
        BizPackageHolder packageHolder = RNGlobalConfig.getBizPackageHolder();
        // Adds to the existing holder, which keeps any packages already registered, and then
        // stores the holder back.
        packageHolder.addPackage(new ALinkExternalPackage());
        RNGlobalConfig.setBizPackageHolder(packageHolder);

        // 设置 Launch Properties
        RNGlobalConfig.setLaunchOptionsFactory(new SdkLaunchOptions(sdkVersion));

        // 初始化预加载实例
        String bundleUrl = String.format(Locale.ENGLISH, "https://cdn.example/aic/h5/%s/bone-base/base.android.js", cdnEnv);
        // isOpenSDK switches the path from the "aic" tree to the "market" tree. cdnEnv fills the
        // %s, so "test" selects the test copy of base.android.js.
        if (isOpenSDK) {
            bundleUrl = String.format(Locale.ENGLISH, "https://cdn.example/market/h5/%s/bone-base/base.android.js", cdnEnv);
        }

        // The pool preloads instances according to BonePreloadConfig, which uses the bundle URL
        // built above.
        ReactInstanceManagerWrapperPool.getInstance().initialize(application, new BonePreloadConfig(bundleUrl));

        // IconFont
        BoneReactTextShadowNode.setFontFamilyForIconFont("alink_iconfont_20170630");
    }

}
