package com.aliyun.alink.page.pageroutor.bean;

import java.util.Map;

/**
 * One router config from the cloud: {"prefix": {name: urlPrefix}, "item": target}.
 */
public class SingleRouter {
    public Map<String, Object> prefix;
    /**
     * Unlike BaseRouterBean's items, there is one target here, bound straight to a RouterBean.
     */
    public RouterBean item;

    public SingleRouter() {
    }
}
