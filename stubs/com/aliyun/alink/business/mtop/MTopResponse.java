// Stand-in for the alink MTop client's response: its body, or none (data null) when the cloud
// has nothing to answer with.
package com.aliyun.alink.business.mtop;

public class MTopResponse {

    public MTopResponseData data;

    public MTopResponse(MTopResponseData data) {
        this.data = data;
    }

    public MTopResponseData getData() {
        return data;
    }
}
