package com.aliyun.alink.business.login;

/**
 * Result of a sign-in operation (init, login, logout, refresh).
 */
public interface IAlinkLoginCallback {
    void onSuccess();

    /**
     * The code is -1 when the facade has no adaptor; otherwise the adaptor supplies it.
     */
    void onFailure(int code, String errMsg);
}
