// Stand-in for the alink cloud client's error type: the code and message of a failed cloud call.
package com.aliyun.alink.sdk.net.anet.api;

public class AError {

    private final int code;
    private final String msg;

    public AError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
