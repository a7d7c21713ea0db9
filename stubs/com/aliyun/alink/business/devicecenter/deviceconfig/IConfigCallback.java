// Stand-in for the device provisioning SDK's Wi-Fi config callback.
package com.aliyun.alink.business.devicecenter.deviceconfig;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

import java.util.Map;

public interface IConfigCallback {

    /**
     * info carries "state" ("CODE_CONFIG_SUCC_WAIT_ACTIVE": the device joined and now waits to
     * be activated).
     */
    void onSuccess(Map info);

    void onFailure(DCErrorCode errorCode);
}
