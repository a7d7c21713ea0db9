/*
 * Fluent holder for a Bundle set by putExtras. The four navigation calls and generateIntent go
 * through the router with these extras attached. Each call makes a new ArouterCore, so one
 * ExtraBundle can serve several navigations. Without a putExtras call the extras are null.
 */
package com.aliyun.alink.page.pageroutor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aliyun.alink.page.pageroutor.listener.IRouterListener;
import com.aliyun.alink.page.pageroutor.listener.RouterListener;

public class ExtraBundle implements INavigate{
    private Bundle extras;

    public ExtraBundle putExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    @Override
    public boolean navigate(Context context, String url) {
        // -1 selects a plain start with FLAG_ACTIVITY_NEW_TASK, and a default RouterListener
        // receives the hooks.
        return new ArouterCore(context,-1,new RouterListener(),extras).navigateUrl(url);
    }

    @Override
    public boolean navigateForCallBack(Context context, String url, IRouterListener iRouterListener) {
        return new ArouterCore(context,-1,iRouterListener,extras).navigateUrl(url);
    }

    @Override
    public boolean navigateForResult(Context context, String url, int requestCode) {
        return new ArouterCore(context,requestCode,new RouterListener(),extras).navigateUrl(url);
    }

    @Override
    public boolean navigateForResultCallBack(Context context, String url, int requestCode, IRouterListener iRouterListener) {
        return new ArouterCore(context,requestCode,iRouterListener,extras).navigateUrl(url);
    }

    public Intent generateIntent(String url) {
        return ARouterUtil.generateIntent(extras, url);
    }

    public boolean isValidURL(String url) {
        return ARouterUtil.isValidURL(url);
    }
}
