/*
 * Adapts the sign-in SDK's LogoutCallback to the app's IAlinkLoginCallback, each method calling
 * its namesake.
 */
package com.aliyun.alink.linksdk;

import com.ali.auth.third.login.callback.LogoutCallback;
import com.aliyun.alink.business.account.TaobaoLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

/**
 * Passes the sign-in SDK's logout result to cb (which may be null).
 */
public class TaobaoLogoutCallback implements LogoutCallback {
    private final TaobaoLoginBusiness adaptor;
    private final IAlinkLoginCallback cb;

    public TaobaoLogoutCallback(TaobaoLoginBusiness adaptor, IAlinkLoginCallback cb) {
        this.adaptor = adaptor;
        this.cb = cb;
    }

    @Override
    public void onSuccess() {
        if (cb != null) {
            cb.onSuccess();
        }
    }

    @Override
    public void onFailure(int code, String msg) {
        // The SDK's failure code and message are passed on exactly as received, with no mapping to
        // other codes.
        if (cb != null) {
            cb.onFailure(code, msg);
        }
    }
}
