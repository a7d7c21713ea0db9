package com.aliyun.alink.business.login;

import android.content.Context;

/**
 * The sign-in facade: delegates to the adaptor the app hands it with setLoginAdaptor. Without an
 * adaptor nobody is signed in, the account values are null and login/logout fail the callback.
 */
public class AlinkLoginBusiness {
    /**
     * Created on the first getInstance call and never replaced, so every caller shares one facade.
     */
    private static AlinkLoginBusiness instance;

    /**
     * Volatile so an adaptor set on one thread is seen on others. Each method copies it into a
     * local once, so a concurrent setLoginAdaptor(null) cannot null it between the check and the
     * call.
     */
    private volatile IAlinkLoginAdaptor loginAdaptor;

    /**
     * Synchronized so two first callers cannot each build an instance.
     */
    public static synchronized AlinkLoginBusiness getInstance() {
        if (instance == null) {
            instance = new AlinkLoginBusiness();
        }
        return instance;
    }

    private AlinkLoginBusiness() {
    }

    /**
     * Passing null puts the facade back into the no-adaptor state.
     */
    public void setLoginAdaptor(IAlinkLoginAdaptor loginAdaptor) {
        this.loginAdaptor = loginAdaptor;
    }

    public boolean isLogin() {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        return adaptor != null && adaptor.isLogin();
    }

    public String getUserID() {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        return adaptor == null ? null : adaptor.getUserID();
    }

    public String getNickName() {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        return adaptor == null ? null : adaptor.getNickName();
    }

    public String getAvatarUrl() {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        return adaptor == null ? null : adaptor.getAvatarUrl();
    }

    /**
     * context and cb may be null (the JS bridge calls login(null, null)).
     */
    public void login(Context context, IAlinkLoginCallback cb) {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        if (adaptor == null) {
            noAdaptor(cb);
            return;
        }
        adaptor.login(context, cb);
    }

    /**
     * context and cb may be null (the JS bridge calls logout(null, null)).
     */
    public void logout(Context context, IAlinkLoginCallback cb) {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        if (adaptor == null) {
            noAdaptor(cb);
            return;
        }
        adaptor.logout(context, cb);
    }

    public void refreshSession(Context context, int timeoutMs, IAlinkLoginCallback cb) {
        IAlinkLoginAdaptor adaptor = loginAdaptor;
        if (adaptor == null) {
            noAdaptor(cb);
            return;
        }
        adaptor.refreshSession(context, timeoutMs, cb);
    }

    /**
     * Every call made without an adaptor fails with code -1. A null callback hears nothing.
     */
    private static void noAdaptor(IAlinkLoginCallback cb) {
        if (cb != null) {
            cb.onFailure(-1, "no login adaptor");
        }
    }
}
