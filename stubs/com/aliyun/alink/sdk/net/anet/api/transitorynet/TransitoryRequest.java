// Stand-in for the alink cloud client's one-shot request: an API method with its params and opts.
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import java.util.HashMap;
import java.util.Map;

public class TransitoryRequest {

    private String method;
    private Map<String, Object> params;
    private Map<String, String> opts;

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void putParam(String key, String value) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        params.put(key, value);
    }

    public void setOpts(Map<String, String> opts) {
        this.opts = opts;
    }

    public Map<String, String> getOpts() {
        return opts;
    }
}
