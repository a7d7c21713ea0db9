// Stand-in for the alink client SDK's configuration: the app version, set by the app's start.
package com.aliyun.alink.business.alink;

public class ALinkConfigure {

    public static String appVersion;
}
