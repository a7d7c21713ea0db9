// Stand-in for the alink cloud client's one-shot response: wraps the MTop response it came as.
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import com.aliyun.alink.business.mtop.MTopResponse;

public class TransitoryResponse {

    private final MTopResponse originResponse;

    public TransitoryResponse(MTopResponse originResponse) {
        this.originResponse = originResponse;
    }

    /**
     * The MTopResponse the cloud answered with.
     */
    public Object getOriginResponseObject() {
        return originResponse;
    }
}
