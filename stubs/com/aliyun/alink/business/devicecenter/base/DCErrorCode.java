// Stand-in for the device provisioning SDK's error: a code and a message.
package com.aliyun.alink.business.devicecenter.base;

public class DCErrorCode {

    public String code;
    public String msg;

    public DCErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
