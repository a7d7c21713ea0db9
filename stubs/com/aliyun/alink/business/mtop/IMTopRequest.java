// Stand-in for the alink MTop client's typed request: an API name and the fields the caller set.
package com.aliyun.alink.business.mtop;

import java.util.Map;

public interface IMTopRequest {

    String getApiName();

    /**
     * The fields that were set, by name (e.g. "bizCode").
     */
    Map<String, Object> getParams();
}
