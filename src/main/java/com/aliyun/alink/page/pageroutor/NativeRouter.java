/*
 * Sub-router for the app's own native pages and for URLs that need no stored route. isValidURL
 * accepts only internal native page URLs. generateIntent classifies the URL itself in
 * buildModelBean, setting uri and pt and, except in the cb case, the type (ALINK, RN or H5). It
 * then builds the intent with the same ALINK, cb URL, RN and H5 rules as BaseRouter, and uses
 * generateIntentInner as the fallback for other types. matchUrl instead finds a route by matching
 * the URL's host and path against the inner target map that ARouter.initLocalUrl fills.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.bean.ModelBean;
import com.aliyun.alink.page.pageroutor.bean.RouterBean;
import com.aliyun.alink.page.pageroutor.bean.RouterResult;
import com.aliyun.alink.page.pageroutor.url.URL;
import com.aliyun.alink.utils.ALog;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * NativeRouter 原生路由
 */

public class NativeRouter implements ISubRouter {

    public static final String NAME = "NativeRouter";

    @Override
    public boolean isValidURL(String url) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(url)) {
            if (ARouterUtil.isInternalNativePageUrl(url)) {
                //本地路由策略也是正常的
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public RouterResult generateIntent(String url) {
        RouterResult result = new RouterResult();
        ModelBean modelBean = buildModelBean(url);
        // buildModelBean never returns null, but it may leave the type unset. In that case the
        // generateIntent call below returns null and the navigation fails.
        result.modelBean = modelBean;
        result.intent = generateIntent(modelBean.uri, modelBean.type);
        return result;
    }

    public Intent generateIntent(String url, String type) {
        // The rules and results match BaseRouter.generateIntent, except that unknown types go to
        // generateIntentInner instead of yielding null.
        Intent ret = null;
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(type)) {
            return null;
        }
        ALog.d(NAME, "ARouter navigate() end: " + url);
        if ("ALINK".equalsIgnoreCase(type)) {
            if (!url.startsWith("alink://") &&
                    !url.startsWith("http://") &&
                    !url.startsWith("https://")) {
                url = "alink://" + url;
            }
            ret = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ret.setAction("com.aliyun.alink.action.navigation");
            ARouterUtil.prepareIntentArguments(ret, url);
        } else {
            String cbUrl = ARouterUtil.convertCbUrl(url);
            if (cbUrl != null && cbUrl.trim().length() > 0) {
                // check if it's cb url
                ret = new Intent("com.aliyun.alink.action.navigation", Uri.parse(cbUrl));
                ARouterUtil.prepareIntentArguments(ret, url);
            } else {
                if ("RN".equalsIgnoreCase(type)) {
                    if (url.startsWith("http")) {
                        url = url.replaceFirst("http", "react");
                    }
                    if (!url.startsWith("react://")
                            && !url.startsWith("reacts://")) {
                        url = "react://" + url;
                    }
                    //加载bone压缩文件bundle
                    if (ArouterConfig.config != null){
                        if (url.startsWith("reacts")){
                            url = url.replaceFirst("reacts", "reacts_" + ArouterConfig.config.boneAppKey);
                        } else if (url.startsWith("react")){
                            url = url.replaceFirst("react", "react_" + ArouterConfig.config.boneAppKey);
                        }
                    }
                    int index = url.indexOf("?");
                    if (index == -1) {
                        if (!url.contains(".js")) {
                            url = url + ".js";
                        }
                    } else {
                        if (!url.contains(".js")) {
                            String replaceStr = url.substring(0, index);
                            replaceStr = replaceStr + ".js";
                            url = replaceStr + url.substring(index);
                        }
                    }
                    ret = new Intent("com.aliyun.alink.action.navigation", Uri.parse(url));
                    ARouterUtil.prepareIntentArguments(ret, url);
                } else if ("H5".equalsIgnoreCase(type)) {
                    Uri uri = Uri.parse(url);
                    ret = new Intent("com.aliyun.alink.action.navigation.web", uri);
                    ARouterUtil.prepareIntentArguments(ret, url);
                } else {
                    // Other types fall back to the local routing.
                    ret = generateIntentInner(url);
                }
            }
        }
        return ret;
    }

    // 本地路由跳转方式
    public Intent generateIntentInner(String url) {
        Intent res = null;
        if (url != null && url.trim().length() > 0) {
            if (ARouterUtil.isInternalNativePageUrl(url)) {
                res = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                res.setAction("com.aliyun.alink.action.navigation");
                ARouterUtil.prepareIntentArguments(res, url);
            } else {
                String cbUrl = ARouterUtil.convertCbUrl(url);
                if (cbUrl != null && cbUrl.trim().length() > 0) {
                    // check if it's cb url
                    res = new Intent("com.aliyun.alink.action.navigation", Uri.parse(cbUrl));
                    ARouterUtil.prepareIntentArguments(res, url);
                } else {
                    if (url.startsWith("react://")) {
                        res = new Intent("com.aliyun.alink.action.navigation", Uri.parse(url));
                        ARouterUtil.prepareIntentArguments(res, url);
                    }
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        res = new Intent("com.aliyun.alink.action.navigation.web", uri);
                    }
                }
            }
        }
        // The result is null for blank input and for any URL that fits none of the cases above.
        return res;
    }

    /**
     * 本地路由跳转方式,根据URL匹配原生路由信息
     */
    public boolean matchUrl(String url, ModelBean modelBean) {
        boolean isMatch = false;
        //获取运行的model名字
        ARouterUtil.getModelFromUrl(url);
        // 获取原生路由信息
        RouterBean routerBean = findInnerTarget(url);
        String params = ARouterUtil.getParamsFromUrl(url);
        if (routerBean != null) {
            isMatch = ARouterUtil.jointUrl(routerBean, modelBean, params);
        }
        return isMatch;
    }

    //原生路由策略,根据前缀domain匹配模糊URL找到原生路由策略
    private RouterBean findInnerTarget(String url) {
        Map<String, RouterBean> innerTargets = TargetManager.getInnerTargetMap();
        // The request URL is parsed again for each entry. If it cannot be parsed, the whole lookup
        // returns null at the first entry.
        for (Map.Entry<String, RouterBean> entry : innerTargets.entrySet()) {
            try {
                // 原生路由本地URL策略
                String configUrl = entry.getKey();
                URL urlObj = null;
                try {
                    urlObj = URL.get(url);
                } catch (Exception e) {
                    ALog.e(NAME, "isAlinkH5DeviceUrl()", e);
                }
                if (urlObj == null) {
                    return null;
                }
                // The request's host and path are matched literally, followed by nothing or a
                // query; the first matching stored key wins.
                String regex = "((http)|(https)|(alink))://" + Pattern.quote(urlObj.getHost() + urlObj.getPath()) + "(\\?.*)?";
                boolean isMatched = Pattern.compile(regex).matcher(configUrl).matches();
                if (isMatched) {
                    RouterBean routerBean = entry.getValue();
                    if (routerBean != null) {
                        // The stored route supplies only its type, prefix and pt. Its uri is
                        // replaced by the full requested URL, query included.
                        return new RouterBean(url, routerBean.type, routerBean.prefix, routerBean.pt);
                    }
                    // A key mapped to null ends the search without trying the remaining keys.
                    return null;
                }
            } catch (Exception e) {
                // An error in one entry is logged, and the loop moves on to the next key.
                ALog.e(NAME, "getInnerTarget()", e);
            }
        }
        return null;
    }

    private static ModelBean buildModelBean(String url) {
        ModelBean modelBean = new ModelBean();
        modelBean.uri = url;
        if (ARouterUtil.isInternalNativePageUrl(url)) {
            modelBean.uri = url;
            modelBean.type = "ALINK";
            // pt is 0 for H5 or native device URLs and -1 in every other case set here.
            if (isDeviceUrl(url)) {
                modelBean.pt = 0;
            } else {
                modelBean.pt = -1;
            }
        } else {
            // This overload is also given the bean. Its uri and pt are set here, while its type is
            // whatever convertCbUrl leaves in it.
            String cbUrl = ARouterUtil.convertCbUrl(url, modelBean);
            if (cbUrl != null && cbUrl.trim().length() > 0) {
                // check if it's cb url
                modelBean.uri = url;
                modelBean.pt = -1;
            } else {
                if (url.startsWith("react://")) {
                    modelBean.uri = url;
                    modelBean.type = "RN";
                    modelBean.pt = -1;
                } else {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        modelBean.uri = url;
                        modelBean.type = "H5";
                        modelBean.pt = -1;
                    }
                }
            }
        }
        return modelBean;
    }

    private static boolean isDeviceUrl(String url) {
        if (ARouterUtil.isALinkH5DeviceUrl(url) || ARouterUtil.isAlinkNativeDeviceUrl(url)) {
            return true;
        }
        return false;
    }

}
