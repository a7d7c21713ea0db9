package com.aliyun.alink.sdk.jsbridge;

import org.json.JSONObject;

/**
 * Answer of one JS call to a plugin method: exactly one of success or failed is called.
 */
public interface BoneCallback {

    /**
     * @param result the result handed to JS; may be null
     */
    void success(JSONObject result);

    /**
     * The bridge itself fails calls it cannot make with code 4201 and message INVOKE_UNKNOW.
     */
    void failed(String code, String message);
}
