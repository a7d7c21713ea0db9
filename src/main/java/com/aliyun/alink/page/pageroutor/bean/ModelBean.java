package com.aliyun.alink.page.pageroutor.bean;

/**
 * A resolved target: the full URL to open and its type.
 */
public class ModelBean {
    public String uri;
    /** "RN", "H5", "ALINK" or "" */
    public String type;
    /** 0 = device panel, -1 = other page */
    public int pt;
    public String config;

    /**
     * Fields start null and pt starts at 0, which reads as a device panel until it is set.
     */
    public ModelBean() {
    }
}
