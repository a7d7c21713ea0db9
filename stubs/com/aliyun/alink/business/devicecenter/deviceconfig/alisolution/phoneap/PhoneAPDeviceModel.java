// Stand-in for the device provisioning SDK's device found on the phone's hotspot.
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap;

public class PhoneAPDeviceModel {

    public String deviceId;
    public String host;
    public String model;
    public String security;
}
