package com.aliyun.alink.page.pageroutor.bean;

import java.util.Map;

/**
 * The router config as fastjson binds it: {"prefix": {name: urlPrefix}, "items": {model: target}}.
 */
public class BaseRouterBean {
    /** prefix name -> URL prefix (may hold {h5Env}) */
    public Map<String, Object> prefix;
    /** model name -> target JSON object (bound again as a RouterBean) */
    public Map<String, Object> items;

    /**
     * The no-arg constructor lets fastjson create the bean before filling its public fields.
     */
    public BaseRouterBean() {
    }
}
