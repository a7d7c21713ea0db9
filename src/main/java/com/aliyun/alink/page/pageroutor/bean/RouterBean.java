package com.aliyun.alink.page.pageroutor.bean;

/**
 * One route target, as written in the router config.
 */
public class RouterBean {
    /** "RN", "H5" or "ALINK" (any case) */
    public String type;
    /** name of a prefix bound in TargetManager */
    public String prefix;
    public String uri;
    /** 0 for a device panel */
    public int pt;
    /** page type and title added to the URL as the "type" and "title" parameters */
    public NavCfg navcfg;
    /** any JSON; its toString() goes to the "extraConfig" extra */
    public Object config;

    /**
     * Used when fastjson binds the config. Fields missing from the JSON stay null, and pt stays 0,
     * which marks a device panel.
     */
    public RouterBean() {
    }

    /**
     * With this constructor, navcfg and config stay null.
     */
    public RouterBean(String uri, String type, String prefix, int pt) {
        this.uri = uri;
        this.type = type;
        this.prefix = prefix;
        this.pt = pt;
    }

    public static class NavCfg {
        public String type;
        public String title;

        public NavCfg() {
        }
    }
}
