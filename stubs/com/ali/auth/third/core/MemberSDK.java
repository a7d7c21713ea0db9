// Stand-in for the Taobao sign-in SDK's entry point: environment, init and its services (only
// LoginService).
package com.ali.auth.third.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ali.auth.third.core.callback.InitResultCallback;
import com.ali.auth.third.core.config.Environment;
import com.ali.auth.third.login.LoginService;

public class MemberSDK {

    private static final String TAG = "MemberSDK";

    private static Environment environment = Environment.ONLINE;
    private static final LoginService loginService = new LoginService();

    public static void setEnvironment(Environment env) {
        environment = env;
    }

    /**
     * Nothing to set up in-process: reports success on the main looper.
     */
    public static void init(Context context, final InitResultCallback cb) {
        Log.i(TAG, "init, environment " + environment);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    /**
     * The SDK's service of that type, or null when it has none.
     */
    public static <T> T getService(Class<T> type) {
        if (type == LoginService.class) {
            return type.cast(loginService);
        }
        return null;
    }
}
