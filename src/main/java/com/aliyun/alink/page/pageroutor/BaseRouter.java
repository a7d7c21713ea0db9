/*
 * Fallback sub-router that checks a URL and turns it into an intent from the route stored for the
 * URL's model. generateIntent looks up the model's RouterBean in TargetManager and lets
 * ARouterUtil.jointUrl fill a ModelBean. It then builds the intent by route type: ALINK, a
 * convertible cb URL, RN or H5. The static two-argument generateIntent holds these type rules.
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

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 兜底路由,BaseRouter
 */
public class BaseRouter implements ISubRouter {


    public static final String NAME = "BaseRouter";

    //校验是否是正常URL
    @Override
    public boolean isValidURL(String url) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(url)) {
            //本地RN 以 react:// 开头
            if (url.startsWith("react://")) {
                isValid = true;
            } else if (url.startsWith("http") || url.startsWith("https")) {
                // url with http or https prefix is valid
                isValid = true;
            } else {
                // 没有Protocol默认加上http协议
                if (!url.contains("://")) {
                    url = URL.Protocol.http + "://" + url;
                }
                URI uri;

                try {
                    // 没有Host是不会符合URL规范的
                    uri = new URI(url);
                    if (uri.getHost() == null) {
                        // A URL without a host, such as "foo:bar", is not valid.
                        return false;
                    }
                } catch (URISyntaxException e) {
                    return false;
                }

                if (uri != null) {
                    // getHost is non-null here, because a null host already returned false above.
                    // Otherwise the URL must use the fixed host or be an internal native page.
                    if (uri.getHost().equals("p.aliplus.com")) {
                        // url with our own custom prefix is valid
                        isValid = true;
                    } else if (ARouterUtil.isInternalNativePageUrl(url)) {
                        //本地路由策略也是正常的
                        isValid = true;
                    }
                }
            }
        }
        return isValid;
    }

    @Override
    public RouterResult generateIntent(String url) {
        // An unmatched URL still yields a RouterResult, with its intent and model left unset for
        // the caller to treat as no match.
        RouterResult result = new RouterResult();
        //匹配url
        ModelBean modelBean = new ModelBean();
        boolean matched = matchUrl(url, modelBean);
        if (matched) {
            result.modelBean = modelBean;
            result.intent = generateIntent(modelBean.uri, modelBean.type);
            // The route's config travels as the extraConfig string extra, and is added only when
            // an intent was built.
            if (!TextUtils.isEmpty(modelBean.config)) {
                //Config 数据
                if (result.intent != null) {
                    result.intent.putExtra("extraConfig", modelBean.config);
                }
            }
        }
        return result;
    }





    public static Intent generateIntent(String uri, String type) {
        Intent intent = null;
        // A route without a uri or a type yields no intent, which startIntent reports as a failed
        // navigation.
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(type)) {
            return null;
        }
        ALog.d(NAME, "ARouter navigate() end: " + uri);
        if ("ALINK".equalsIgnoreCase(type)) {
            if (!uri.startsWith("alink://") &&
                    !uri.startsWith("http://") &&
                    !uri.startsWith("https://")) {
                uri = "alink://" + uri;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setAction("com.aliyun.alink.action.navigation");
            ARouterUtil.prepareIntentArguments(intent, uri);
        } else {
            // For non-ALINK types, a convertible cb URL takes priority over the RN and H5 rules.
            // The intent then holds the converted URL, while the arguments come from the original
            // uri.
            String cbUrl = ARouterUtil.convertCbUrl(uri);
            if (cbUrl != null && cbUrl.trim().length() > 0) {
                // check if it's cb url
                intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(cbUrl));
                ARouterUtil.prepareIntentArguments(intent, uri);
            } else {
                if ("RN".equalsIgnoreCase(type)) {
                    if (uri.startsWith("http")) {
                        uri = uri.replaceFirst("http", "react");
                    }
                    if (!uri.startsWith("react://")
                            && !uri.startsWith("reacts://")) {
                        uri = "react://" + uri;
                    }
                    //加载bone压缩文件bundle
                    if (ArouterConfig.config != null){
                        // reacts is tested first because every reacts URL also starts with react.
                        if (uri.startsWith("reacts")){
                            uri = uri.replaceFirst("reacts", "reacts_" + ArouterConfig.config.boneAppKey);
                        } else if (uri.startsWith("react")){
                            uri = uri.replaceFirst("react", "react_" + ArouterConfig.config.boneAppKey);
                        }
                    }
                    // .js is added to the part before the first ?, and only when the uri does not
                    // already contain .js anywhere.
                    int index = uri.indexOf("?");
                    if (index == -1) {
                        if (!uri.contains(".js")) {
                            uri = uri + ".js";
                        }
                    } else {
                        if (!uri.contains(".js")) {
                            String replaceStr = uri.substring(0, index);
                            replaceStr = replaceStr + ".js";
                            uri = replaceStr + uri.substring(index);
                        }
                    }
                    intent = new Intent("com.aliyun.alink.action.navigation", Uri.parse(uri));
                    ARouterUtil.prepareIntentArguments(intent, uri);
                } else if ("H5".equalsIgnoreCase(type)) {
                    // H5 routes use the separate web action. Any other type leaves the intent
                    // null.
                    Uri url = Uri.parse(uri);
                    intent = new Intent("com.aliyun.alink.action.navigation.web", url);
                    ARouterUtil.prepareIntentArguments(intent, uri);
                }
            }
        }
        return intent;
    }

    public boolean matchUrl(String url, ModelBean modelBean) {
        boolean isMatch = false;
        //获取运行的model名字
        String model = ARouterUtil.getModelFromUrl(url);
        if (TextUtils.isEmpty(model)) {
            return false;
        }
        // 获取到model,找到其对应的路由信息
        RouterBean routerBean = TargetManager.getTarget(model);
        // jointUrl receives the route, the bean to fill and these params, and its return value
        // decides the match.
        String params = ARouterUtil.getParamsFromUrl(url);
        if (routerBean != null) {
            isMatch = ARouterUtil.jointUrl(routerBean, modelBean, params);
            // The route's config is copied into the bean whenever a route exists, whether or not
            // jointUrl reported a match.
            if (routerBean.config != null) {
                modelBean.config = routerBean.config.toString();
            }
        }
        return isMatch;
    }
}
