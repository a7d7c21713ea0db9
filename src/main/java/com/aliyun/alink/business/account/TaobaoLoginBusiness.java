/*
 * Adapts the MemberSDK LoginService to the IAlinkLoginAdaptor interface. The profile getters read
 * the service's current Session on each call and return null when there is none, while isLogin and
 * refreshSession ask the service whether that session is valid. Login, logout and init hand the
 * caller's callback, together with this adaptor, to callback wrappers that receive the SDK's
 * results. init sets the SDK environment before initializing it, and initCallback holds a callback
 * stored by setInitResultCallback.
 */
package com.aliyun.alink.business.account;

import android.content.Context;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.config.Environment;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.aliyun.alink.business.login.IAlinkLoginAdaptor;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.linksdk.TaobaoAuthCallback;
import com.aliyun.alink.linksdk.TaobaoInitCallback;
import com.aliyun.alink.linksdk.TaobaoLogoutCallback;

public class TaobaoLoginBusiness implements IAlinkLoginAdaptor {

    /**
     * Written only by setInitResultCallback; being public, it can be reached by the callback
     * wrappers that are given this adaptor.
     */
    public IAlinkLoginCallback initCallback;
    @Override
    public String getSessionID() {
        // Each getter fetches the service and session afresh, so values follow the latest login or
        // logout with no caching in this class.
        LoginService loginService = MemberSDK.getService(LoginService.class);
        Session session = loginService.getSession();
        return null == session ? null : session.openSid;
    }

    @Override
    public String getUserID() {
        LoginService loginService = MemberSDK.getService(LoginService.class);
        Session session = loginService.getSession();
        return null == session ? null : session.openId;
    }

    @Override
    public String getNickName() {
        LoginService loginService = MemberSDK.getService(LoginService.class);
        Session session = loginService.getSession();
        return null == session ? null : session.nick;
    }

    @Override
    public String getAvatarUrl() {
        LoginService loginService = MemberSDK.getService(LoginService.class);
        Session session = loginService.getSession();
        return null == session ? null : session.avatarUrl;
    }

    @Override
    public boolean isLogin() {
        LoginService loginService = MemberSDK.getService(LoginService.class);
        return loginService.checkSessionValid();
    }

    @Override
    public void refreshSession(final Context context, int timeoutMs, final IAlinkLoginCallback cb) {
        LoginService loginService = MemberSDK.getService(LoginService.class);
        // A valid session reports success to cb at once without calling auth; otherwise login
        // runs, and its outcome reaches cb through login's callback wrapper.
        if (!loginService.checkSessionValid()) {
            login(context, cb);
        } else {
            cb.onSuccess();
        }
    }

    @Override
    public String getAccountType() {
        return "TAOBAO";
    }

    // 淘宝的初始化函数
    public void init(Context context, Environment env, final IAlinkLoginCallback cb) {
        // Setting the environment first means the SDK already has env in place when init runs.
        MemberSDK.setEnvironment(env);
        MemberSDK.init(context, new TaobaoInitCallback(this, cb));
    }

    // 淘宝的初始化函数结果的回调函数
    @Override
    public void setInitResultCallback(IAlinkLoginCallback cb) {
        this.initCallback = cb;
    }

    @Override
    public void login(Context context, final IAlinkLoginCallback cb) {
        //user login
        LoginService loginService = MemberSDK.getService(LoginService.class);
        loginService.auth(new TaobaoAuthCallback(this, cb));
    }

    @Override
    public void logout(Context context, final IAlinkLoginCallback cb) {
        //user logout
        MemberSDK.getService(LoginService.class).logout(new TaobaoLogoutCallback(this, cb));
    }
}
