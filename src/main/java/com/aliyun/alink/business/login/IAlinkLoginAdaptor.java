package com.aliyun.alink.business.login;

import android.content.Context;

/**
 * A sign-in implementation behind {@link AlinkLoginBusiness}, e.g. TaobaoLoginBusiness.
 */
public interface IAlinkLoginAdaptor {
    /**
     * Not reached through AlinkLoginBusiness; only the adaptor exposes it.
     */
    String getSessionID();

    String getUserID();

    String getNickName();

    String getAvatarUrl();

    String getAccountType();

    boolean isLogin();

    /**
     * AlinkLoginBusiness passes context, timeoutMs and cb through unchanged.
     */
    void refreshSession(Context context, int timeoutMs, IAlinkLoginCallback cb);

    /**
     * The callback told the result of the sign-in SDK's init.
     */
    void setInitResultCallback(IAlinkLoginCallback cb);

    /**
     * Called through the facade, context and cb may both be null.
     */
    void login(Context context, IAlinkLoginCallback cb);

    void logout(Context context, IAlinkLoginCallback cb);
}
