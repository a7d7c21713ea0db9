// Stand-in for the device provisioning SDK's parameters of an Alibaba Wi-Fi config.
package com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams;

import com.aliyun.alink.business.devicecenter.deviceconfig.model.DCAliMode;

public class DCAlibabaConfigParams {

    public String ssid;
    public String password;
    /** The model of the device to configure. */
    public String model;
    public DCAliMode aliMode;
    public int aliVersion;
    /** Only a device of `model` may take the config. */
    public boolean shouldFilterModel;
}
