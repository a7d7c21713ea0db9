/*
 * Fetches a routing configuration for one bizCode over MTop and hands the result to an
 * ISingleRouterListener. getConfig fills a router request from the bizCode, the shared
 * ArouterConfig.config values and the login state, then sends it through MTopBusiness with a
 * RouteHelperListener built around this helper. onConfigResponse takes the MTop response, pulls
 * out its "router" object and reports either onSuccess with that object's JSON text or onFail. The
 * listener and bizCode set in the constructor are read on both the request side and the response
 * side.
 */
package com.aliyun.alink.page.pageroutor;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.alink.ALinkConfigure;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.open.RouteHelperListener;
import com.aliyun.alink.page.pageroutor.listener.ISingleRouterListener;

import mtopclass.mtop.openalink.alinkapp.dsir.get.routers.MtopOpenalinkAlinkappDsirGetRouterRequest;

/**
 * mtop 获取路由配置
 * Package: com.aliyun.alink.page.pageroutor
 */
public class SingleRouteConfigHelper {
    private ISingleRouterListener listener;
    public static final String GROUP = "alinkSingleRouter";
    private String bizCode;

    public ISingleRouterListener getListener() {
        return listener;
    }

    /**
     * Each helper keeps its own listener and bizCode, so a response reaches the helper that asked.
     */
    public SingleRouteConfigHelper(String bizCode, ISingleRouterListener listener){
        this.listener = listener;
        this.bizCode = bizCode;
    }
    /**
     * 开始通过Mtop请求路由配置
     */
    public void getConfig() {
        // The app version comes from ALinkConfigure, while environment, RN version and app key
        // come from ArouterConfig.config; the bone version is filled from the same rnVersion
        // field.
        MtopOpenalinkAlinkappDsirGetRouterRequest request = new MtopOpenalinkAlinkappDsirGetRouterRequest();
        request.setBizCode(bizCode);
        request.setBonePlatform("android");
        request.setAppVersion(ALinkConfigure.appVersion);
        request.setBoneEnv(ArouterConfig.config.boneEnv);
        request.setRnVersion(ArouterConfig.config.rnVersion);
        request.setBoneAppKey(ArouterConfig.config.boneAppKey);
        request.setBoneVersion(ArouterConfig.config.rnVersion);

        // The user id is added only when the login business reports a non-empty one, so a request
        // made while logged out leaves it unset.
        if (!TextUtils.isEmpty(AlinkLoginBusiness.getInstance().getUserID())) {
            request.setUserId(AlinkLoginBusiness.getInstance().getUserID());
        }
        new MTopBusiness(new RouteHelperListener(this)).request(request, null);
    }

    /**
     * 当下载完配置，回调该方法
     */
    public void onConfigResponse(MTopResponse mtopResponse) {
        // Nothing assigns this before any failure is reported, so onFail always receives an empty
        // string.
        String routerConfig = "";

        Object result = mtopResponse.getData();
        // With no listener the response is dropped without being parsed.
        if (listener != null){
            if (result == null) {
                listener.onFail(routerConfig);
            } else {
                try {
                    // A payload that is not a fastjson JSONObject throws ClassCastException, which
                    // the catch turns into onFail. Example: payload {"router":{"home":"x"}} gives
                    // routerConfig {"home":"x"} and onSuccess(bizCode, that text).
                    JSONObject responseData = (JSONObject) mtopResponse.data.data;
                    JSONObject routerJson = responseData.getJSONObject("router");
                    if (routerJson != null) {
                        routerConfig = JSON.toJSONString(routerJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error is reported once, here.
                    listener.onFail(routerConfig);
                    return;
                }
                // A payload with no "router" object leaves routerConfig empty, so it ends in
                // onFail.
                if (!TextUtils.isEmpty(routerConfig)) {
                    listener.onSuccess(bizCode,routerConfig);
                } else {
                    listener.onFail(routerConfig);
                }
            }
        }
    }

}
