/*
 * Holds a package list and its md5, which OCache compares to decide whether a new config replaces
 * the current one.
 */
package com.aliyun.alink.business.acache.ocache;

import java.util.List;

public class OCacheConfig {

    public String md5;
    public List<Package> items;

    /**
     * Set to true only by OCache.applyEntities; while it is false, a config with the same md5 is
     * still accepted.
     */
    boolean ready;

    public static final int FORCE_UPDATE = 1;

    OCacheConfig() {
    }

    public static class Package {

        public int id;
        public String name;
        public String zip;
        public String version;
        public String md5;
        public String urlPrefix;
        public int isRequiredNew;

        Package() {
        }
    }
}
