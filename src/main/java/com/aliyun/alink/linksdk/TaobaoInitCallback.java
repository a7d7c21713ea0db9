/*
 * Forwards a sign-in SDK init result to two listeners in turn: the callback given at construction
 * first, then the adaptor's initCallback, which is read when the result arrives rather than when
 * this object is built.
 */
package com.aliyun.alink.linksdk;

import com.ali.auth.third.core.callback.InitResultCallback;
import com.aliyun.alink.business.account.TaobaoLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;

/**
 * Passes the sign-in SDK's init result to cb and to the adaptor's initCallback (either may be
 * null).
 */
public class TaobaoInitCallback implements InitResultCallback {
    private final TaobaoLoginBusiness adaptor;
    private final IAlinkLoginCallback cb;

    public TaobaoInitCallback(TaobaoLoginBusiness adaptor, IAlinkLoginCallback cb) {
        this.adaptor = adaptor;
        this.cb = cb;
    }

    @Override
    public void onSuccess() {
        if (cb != null) {
            cb.onSuccess();
        }
        // A null adaptor is allowed here, and because the field is read now, a callback assigned
        // to the adaptor after construction is still reached.
        IAlinkLoginCallback initCallback = adaptor == null ? null : adaptor.initCallback;
        if (initCallback != null) {
            initCallback.onSuccess();
        }
    }

    @Override
    public void onFailure(int code, String msg) {
        if (cb != null) {
            cb.onFailure(code, msg);
        }
        // Same order as onSuccess: cb first, then the adaptor's initCallback.
        IAlinkLoginCallback initCallback = adaptor == null ? null : adaptor.initCallback;
        if (initCallback != null) {
            initCallback.onFailure(code, msg);
        }
    }
}
