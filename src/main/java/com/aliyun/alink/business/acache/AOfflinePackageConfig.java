/*
 * Global settings: enable gates every offline lookup, and h5Env tags reported events.
 */
package com.aliyun.alink.business.acache;

public class AOfflinePackageConfig {


    public static boolean debuggable = false;

    public static boolean enable = true;

    public static String h5Env = "release";
}
