// Stand-in for the Taobao sign-in SDK's login service: signs in the cloud stand-in's account
// (ALinkCloud, from stubs/alink-cloud.json) with a new session each time; results are posted to
// the main looper. The host side can expire the session.
package com.ali.auth.third.login;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LoginCallback;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.aliyun.alink.business.alink.ALinkCloud;

import java.util.UUID;

public class LoginService {

    private Session session;
    private boolean expired;

    public void auth(final LoginCallback cb) {
        JSONObject account = ALinkCloud.getInstance().getAccount();
        final Session newSession = new Session();
        newSession.openId = account.getString("openId");
        newSession.openSid = UUID.randomUUID().toString();
        newSession.nick = account.getString("nick");
        newSession.avatarUrl = account.getString("avatarUrl");
        synchronized (this) {
            session = newSession;
            expired = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(newSession);
            }
        });
    }

    public void logout(final LogoutCallback cb) {
        synchronized (this) {
            session = null;
            expired = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    /**
     * The session held, expired or not; null when no one is signed in.
     */
    public synchronized Session getSession() {
        return session;
    }

    public synchronized boolean checkSessionValid() {
        return session != null && !expired;
    }

    /**
     * Host side: the held session stops being valid (as when it times out on the server); it
     * stays held until logout or a new auth.
     */
    public synchronized void expireSession() {
        expired = true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
