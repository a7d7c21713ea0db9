package com.aliyun.alink.page.pageroutor.bean;

/**
 * A native page URL for a device layout; a null layoutVersion matches any version.
 */
public class LayoutItem {
    public String layout;
    public String layoutVersion;
    public String pageUrl;

    /**
     * Any argument may be null. A null layoutVersion is how a version-independent entry is
     * written.
     */
    public LayoutItem(String layout, String layoutVersion, String pageUrl) {
        this.layout = layout;
        this.layoutVersion = layoutVersion;
        this.pageUrl = pageUrl;
    }
}
