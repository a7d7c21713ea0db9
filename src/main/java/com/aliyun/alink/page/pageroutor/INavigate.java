package com.aliyun.alink.page.pageroutor;

import android.content.Context;

import com.aliyun.alink.page.pageroutor.listener.IRouterListener;

/**
 * The four ways to navigate to a URL (the same as the static ones of ARouter).
 */
public interface INavigate {

    boolean navigate(Context context, String url);

    /**
     * The CallBack variants add an IRouterListener, and the ForResult variants add a requestCode.
     */
    boolean navigateForCallBack(Context context, String url, IRouterListener iRouterListener);

    boolean navigateForResult(Context context, String url, int requestCode);

    boolean navigateForResultCallBack(Context context, String url, int requestCode, IRouterListener iRouterListener);
}
