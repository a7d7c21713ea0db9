package com.aliyun.alink.linksdk;

import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LoginCallback;
import com.aliyun.alink.business.account.TaobaoLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

/**
 * Passes the sign-in SDK's login result to cb (which may be null). The session itself is read
 * later through the adaptor.
 */
public class TaobaoAuthCallback implements LoginCallback {
    /**
     * Held but not read by either method.
     */
    private final TaobaoLoginBusiness adaptor;
    private final IAlinkLoginCallback cb;

    public TaobaoAuthCallback(TaobaoLoginBusiness adaptor, IAlinkLoginCallback cb) {
        this.adaptor = adaptor;
        this.cb = cb;
    }

    @Override
    public void onSuccess(Session session) {
        if (cb != null) {
            cb.onSuccess();
        }
    }

    /**
     * The code and msg come from the sign-in SDK unchanged. With a null cb, a failure is dropped
     * as silently as a success.
     */
    @Override
    public void onFailure(int code, String msg) {
        if (cb != null) {
            cb.onFailure(code, msg);
        }
    }
}
