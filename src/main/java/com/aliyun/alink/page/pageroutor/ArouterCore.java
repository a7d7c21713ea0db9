/*
 * Carries out one navigation for a caller. navigateUrl checks the URL and the app key, lets
 * registered interceptors rewrite the URL and extras, and asks the sub-routers for a RouterResult
 * through ARouterUtil.getMatchResult. On a match the intent gets the extras, a panel listener is
 * told about device panels, and the activity is started. With no match, the model's route is
 * requested, and SingleRequestListener stores the reply and retries the match. The listener hooks
 * run as loadingConfig, then loadConfigSuccess or loadConfigFail, with beginSkip and endSkip
 * around each activity start.
 */
package com.aliyun.alink.page.pageroutor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorManager;
import com.aliyun.alink.page.pageroutor.interceptor.UrlInterceptorResult;
import com.aliyun.alink.page.pageroutor.listener.IPanelListener;
import com.aliyun.alink.page.pageroutor.listener.IRouterListener;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;
import com.aliyun.alink.utils.ALog;

/**
 * Each navigation call creates a new core, which keeps its own listener and request code.
 */
public class ArouterCore {

    public static final String TAG = "ArouterCore";
    private Bundle extras; // extras data
    /**
     * Per navigation, so pending callbacks of an earlier navigation keep their own listener.
     */
    private IRouterListener routerListener;
    /**
     * A value of -1 means a plain start. Any other value uses startActivityForResult, which needs
     * an Activity context.
     */
    private int requestCode ;
    private Context context;

    public ArouterCore(Context context, int requestCode, IRouterListener routerListener, Bundle extras) {
        this.context = context;
        this.requestCode = requestCode;
        this.routerListener = routerListener;
        this.extras = extras;
    }

    /**
     * Returns true only when a stored route matched at once and its activity start did not throw.
     * When the route must be fetched first the result is false, even if the later retry opens the
     * page; that outcome reaches the caller only through the listener hooks.
     */
    protected boolean navigateUrl(String url) {
        ALog.d(TAG, "ARouter navigate() start: " + url);
        boolean status = false;
        // An empty URL or a null context gives false with no listener call.
        if (!TextUtils.isEmpty(url) && context != null) {
            if (TextUtils.isEmpty(ARouter.getBoneAppKey())) {
                ALog.i(TAG, "Arouter Appkey is empty, please set Appkey");
                return status;
            }
            // intercept navigate, judge whether there are registered UrlInterceptors
            UrlInterceptorResult result = UrlInterceptorManager.getInstance().handlerUrl(url, extras);
            if (result != null) {
                url = result.url;
                // The interceptor's bundle replaces the extras outright, so a result whose bundle
                // is null drops the extras the caller passed in.
                extras = result.bundle;
            }
            if (ARouterUtil.isValidURL(url)) {
                // An empty target table is reloaded from the context before matching, so the
                // lookup does not run against no routes at all.
                if (TargetManager.isTargetEmpty()) {
                    ARouterUtil.updateTarget(context);
                }
                //遍历所有路由策略是否能打开画面
                boolean isMatched = navigateMatched(url);
                if (isMatched) {
                    status = true;
                } else {
                    //loading
                    if (routerListener != null) {
                        routerListener.loadingConfig(context);
                    }
                    // 更新单条信息
                    ISingleRouterListener iSingleRouterListener = new SingleRequestListener(context,url,routerListener);
                    String modelName = ARouterUtil.getModelFromUrl(url);
                    // If no model name can be taken from the URL, no request is made and the
                    // listener is told the load failed.
                    if (!TextUtils.isEmpty(modelName)) {
                        ARouterUtil.requestUrl(modelName, iSingleRouterListener);
                    } else if (routerListener != null) {
                        routerListener.loadConfigFail(context, "navigate no model in url");
                    }
                }
            }
        }
        return status;
    }

    /**
     * This class is non-static, so its retry calls this core's navigateMatched and reuses the
     * core's context, request code and extras.
     */
    class SingleRequestListener implements ISingleRouterListener {

        private Context context;
        private IRouterListener listener;
        private String url;

        public SingleRequestListener(Context context,String url, IRouterListener listener){
            this.context = context;
            this.listener = listener;
            this.url = url;
        }

        @Override
        public void onSuccess(String code, String data) {
            ALog.i(TAG, "ARouter SinglePackageResult sueccess code=" + code);
            ALog.i(TAG, "ARouter SinglePackageResult sueccess data=" + data);
            // Replies are acted on only while ARouterUtil's single-request flag is set; otherwise
            // both callbacks only log.
            if (ARouterUtil.mSingleRequest) {
                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(data)) {
                    if (listener != null) {
                        listener.loadConfigFail(context, "navigate single parse error");
                    }
                    // Nothing to bind or retry, so the listener gets the failure alone.
                    return;
                }
                // The reply is stored in the target table first, so the navigateMatched call below
                // can find the route for the same URL.
                ARouterUtil.updateTarget(code, data);
                try {
                    // 初始化数据成功从新匹配url
                    if(listener != null){
                        listener.loadConfigSuccess(context);
                    }
                    // The start result is not passed on. A URL that is still unmatched after the
                    // update produces no further hook, because loadConfigSuccess has already
                    // fired.
                    navigateMatched(url);
                } catch (Exception e) {
                    ALog.e(TAG, "ARouter navigate()", e);
                    if(listener != null){
                        listener.loadConfigFail(context,"navigate Exception"+e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onFail(String msg) {
            ALog.i(TAG, "ARouter SinglePackageResult onFail=" + msg);
            if (ARouterUtil.mSingleRequest){
                if(listener!= null){
                    listener.loadConfigFail(context,""+msg);
                }
            }
        }
    }

    /**
     * intent方式跳转
     *
     * @param context     上下文
     * @param requestCode request code
     * @param intent      Intent
     */
    private boolean startIntentSafely(Context context, ModelBean modelBean, int requestCode, Intent intent) {
        boolean status = false;
        // Any exception from the start is logged and turned into false. One example is a
        // ClassCastException when a request code is given with a non-Activity context.
        try {
            status = startIntent(context, modelBean, requestCode, intent);
        } catch (Exception ex) {
            ALog.e(TAG, "ARouter execute()", ex);
        }
        return status;
    }

    /**
     * start Intent request
     */
    private boolean startIntent(Context context, ModelBean modelBean, int requestCode, Intent intent) {
        // A match that carries no intent counts as a failed navigation and fires no listener
        // hooks.
        if (intent == null) {
            return false;
        }
        // handle extras
        if (extras != null) {
            intent.putExtras(extras);
        }
        // This runs before the start, so an IPanelListener receives the same intent object that is
        // then launched.
        notifyDevicePanel(modelBean, intent);
        if (routerListener != null) {
            routerListener.beginSkip();
        }
        try {
            // With -1 the intent gets FLAG_ACTIVITY_NEW_TASK whatever kind of context starts it.
            // setFlags replaces any flags set on the intent before.
            if (-1 == requestCode) {
                if ((context instanceof Application) || (context instanceof Service)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        } finally {
            // endSkip follows beginSkip also when the start throws.
            if (routerListener != null) {
                routerListener.endSkip();
            }
        }
        return true;
    }

    /**
     * 根据注册的url匹配优先级跳转
     *
     * @param url 跳转URL
     */
    private boolean navigateMatched(String url) {
        boolean status = false;
        // A null result gives false. Only navigateUrl's first attempt then falls back to
        // requesting the route.
        RouterResult result = ARouterUtil.getMatchResult(url);
        if (result != null) {
            //匹配成功开始启动
            Intent intent = result.intent;
            ModelBean modelBean = result.modelBean;
            status = startIntentSafely(context, modelBean, requestCode, intent);
        }
        return status;
    }

    private void notifyDevicePanel(ModelBean modelBean, Intent intent) {
        if (modelBean != null) {
            String url = modelBean.uri;
            //如果是控制面板地址，则返回一个原始URL给外面
            if (!TextUtils.isEmpty(url) && ARouterUtil.isDevicePanel(modelBean)) {
                if (routerListener != null && routerListener instanceof IPanelListener) {
                    ((IPanelListener) routerListener).isDevicePanel(url, intent);
                }
            }
        }
    }

}
