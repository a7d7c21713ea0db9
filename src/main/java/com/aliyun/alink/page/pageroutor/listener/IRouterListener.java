package com.aliyun.alink.page.pageroutor.listener;

import android.content.Context;

/**
 * 路由接口，页面中真正跳转前后，以及配置加载过程中，加载成功或失败时的回调
 * Package: com.aliyun.alink.page.pageroutor.listener
 */
public interface IRouterListener {
    /**
     * 开始加载配置时回调<br>
     */
    void loadingConfig(Context context);

    /**
     * 加载配置成功后回调<br>
     */
    void loadConfigSuccess(Context context);

    /**
     * 加载配置失败后回调<br>
     */
    void loadConfigFail(Context context, String errorCode);

    /**
     * 开始设备页面跳转前调用<br>
     */
    void beginSkip();

    /**
     * 跳转流程结束前调用
     */
    void endSkip();
}
