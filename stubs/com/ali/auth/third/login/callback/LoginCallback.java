// Stand-in for the Taobao sign-in SDK's sign-in result callback.
package com.ali.auth.third.login.callback;

import com.ali.auth.third.core.model.Session;

public interface LoginCallback {

    void onSuccess(Session session);

    void onFailure(int code, String msg);
}
