/*
 * Stages of a ReactInstanceWrapper, which its methods check and set.
 */
package com.aliyun.alink.sdk.alirn;

public enum WrapperState {
    Initialized,
    BaseLoaded,
    BaseRendered,
    BizLoaded,
    BizRendered,
    Destroyed,
}
