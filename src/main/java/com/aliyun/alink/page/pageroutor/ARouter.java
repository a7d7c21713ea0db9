package com.aliyun.alink.page.pageroutor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.interceptor.TimingUrlInterceptor;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorManager;
import com.aliyun.alink.page.pageroutor.listener.IRouterListener;
import com.aliyun.alink.page.pageroutor.listener.RouterListener;

/**
 * Arouter Open API
 */

public class ARouter {
    private static final String TAG = "ARouter";
    private static ArouterConfig mConfig = ArouterConfig.config;

    /**
     * Arouter初始化
     *
     * @param context   上下文
     * @param boneEnv   区分环境
     * @param rnVersion rn版本控制
     * @param boneAppKey URL 拼装用的Appkey
     */
    public static void init(Context context, String boneEnv, String rnVersion, String boneAppKey) {
        // An empty app key makes init return before anything is registered, so no sub-routers,
        // interceptor or targets are set up and every later navigate call fails the app key check
        // in ArouterCore.
        if (TextUtils.isEmpty(boneAppKey)) {
            return;
        }
        // The key is stored first because the local URL load and target update that follow may
        // build URLs from it.
        setBoneAppKey(boneAppKey);
        // Environment and RN version are written into the shared static config before the local
        // URL load, which replaces {h5Env} with boneEnv; a second init call overwrites the values
        // for every caller.
        mConfig.boneEnv = boneEnv;
        mConfig.rnVersion = rnVersion;
        ARouter.initLocalUrl(context);
        registerSubRouter(BaseRouter.NAME, new BaseRouter());
        // 注册原生分类URL匹配
        registerSubRouter(NativeRouter.NAME, new NativeRouter());
        // apk内video配网页面
        registerSubRouter("VideoRouter", new VideoRouter());
        // Registering under a fixed name means a repeated init call replaces the timing
        // interceptor.
        UrlInterceptorManager.getInstance().registerHandler("TimingURLInterceptor", new TimingUrlInterceptor());
        ARouterUtil.updateTarget(context);
    }


    /**
     * simple模式,只负责跳转
     *
     * @param context 上下文
     * @param url     跳转地址
     */
    public static boolean navigate(Context context, String url) {
        // A request code of -1 marks a plain start with no result, and the no-op RouterListener
        // stands in for a missing callback.
        return new ArouterCore(context, -1, new RouterListener(), null).navigateUrl(url);
    }

    /**
     * CallBack Model 跳转<br/>
     *
     * @param context 上下文
     * @param url     跳转地址
     * @param iRouterListener  回调
     */
    public static boolean navigateForCallBack(Context context, String url, IRouterListener iRouterListener) {
        return new ArouterCore(context, -1, iRouterListener, null).navigateUrl(url);
    }

    /**
     * actvity跳转,跳转结果在 onActivityResult((int requestCode, int resultCode, Intent data)<br/>
     *
     * @param context     上下文
     * @param url         跳转地址
     * @param requestCode 作为activity 跳转的request code,用于onActivityResult回调结果的标识
     */
    public static boolean navigateForResult(Context context, String url, int requestCode) {
        // Any other request code makes ArouterCore cast the context to Activity, so this path
        // needs an Activity context.
        return new ArouterCore(context, requestCode, new RouterListener(), null).navigateUrl(url);
    }

    /**
     * CallBack Model activity跳转<br/>
     *
     * @param context         上下文
     * @param url             跳转地址
     * @param requestCode     作为activity 跳转的request code,用于onActivityResult回调结果的标识
     * @param iRouterListener 回调
     */
    public static boolean navigateForResultCallBack(Context context, String url, int requestCode, IRouterListener iRouterListener) {
        return new ArouterCore(context, requestCode, iRouterListener, null).navigateUrl(url);
    }



    /**
     * 设置Appkey
     *
     * @param boneAppKey 新Appkey
     */
    public static void setBoneAppKey(String boneAppKey) {
        // Only stores the key; already built targets are not rebuilt with the new value.
        mConfig.boneAppKey = boneAppKey;
    }

    public static String getBoneAppKey(){
        return mConfig.boneAppKey;
    }

    /**
     * 注册自定义Intent策略,可以通过该实现类自定义intent
     */
    public static void registerSubRouter(String name,ISubRouter impl) {
        // A name that is already registered replaces the earlier router.
        mConfig.registerSubRouter(name,impl);
    }

    /**
     * 本地URL加载
     *
     * @param context 上下文
     */
    public static void initLocalUrl(Context context) {
        // 本地默认url 初始化
        int nativeSize = ARouterUtil.URL_ALL_NATIVE_PAGE.length;
        // Entries whose ModelBean comes back null are skipped, so only parseable built-in pages
        // get inner targets.
        for (int i = 0; i < nativeSize; i++) {
            String url = ARouterUtil.URL_ALL_NATIVE_PAGE[i];
            ModelBean nativeModel = ARouterUtil.getNativeModelBean(url);
            if (nativeModel != null) {
                // The prefix is left empty here; the bundled asset config read next may add or
                // update targets.
                TargetManager.bindInnerTarget(url, new RouterBean(nativeModel.uri, nativeModel.type, "", nativeModel.pt));
            }
        }
        // 从本地asset中读取URLConfig更新数据
        String config = ARouterUtil.getFromAssets(context);
        // This runs after the built-in pages are bound, so the asset config is applied on top of
        // them.
        ARouterUtil.updateTargetMap(config);
    }

    /**
     * 附带额外数据URL加载
     */
    public static ExtraBundle putExtras(Bundle bundle) {
        // Returns a new holder each time, so extras apply only to navigations made through that
        // returned object.
        return new ExtraBundle().putExtras(bundle);
    }

    /**
     * 生成Intent,此处不会跳转
     */
    public static Intent generateIntent(String url) {
        return ARouterUtil.generateIntent(url);
    }

    /**
     * 是否是合法的URL
     */
    public static boolean isValidURL(String url) {
        return ARouterUtil.isValidURL(url);
    }

    /**
     * 打开Log
     */
    public static void openLog(){
        mConfig.openLog();
    }

    public static boolean isLog(){
        return mConfig.isLog();
    }
}
