// Stand-in for the alink MTop client's response body: the result code ("1000" on success) and
// the result data (fastjson JSONObject / JSONArray).
package com.aliyun.alink.business.mtop;

import com.alibaba.fastjson.JSONObject;

public class MTopResponseData {

    public String code;
    public Object data;

    public MTopResponseData(String code, Object data) {
        this.code = code;
        this.data = data;
    }

    /**
     * JSON text, as the callers log it and pass it on as a failure message.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("data", data);
        return json.toJSONString();
    }
}
