package com.aliyun.alink.business.login;

/**
 * Listener for sign-in status changes. No caller registers or calls one, so it has no methods.
 */
public interface IAlinkLoginStatusListener {
}
