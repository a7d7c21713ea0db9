// Stand-in for the device provisioning SDK's Alibaba config modes.
package com.aliyun.alink.business.devicecenter.deviceconfig.model;

public enum DCAliMode {
    Broadcast
}
