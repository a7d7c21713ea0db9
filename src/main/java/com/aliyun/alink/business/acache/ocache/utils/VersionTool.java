/*
 * Decides whether a remote version is at least as new as a local one by comparing up to three
 * numeric dot-separated parts in order. An empty local version always passes and an empty remote
 * one fails whenever the local one is set; a trailing -debug on either side is removed before
 * comparing.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

/**
 * 版本比较工具
 * */
public class VersionTool {


    /**
     * 根据版本号比较两个版本号的大小
     *
     * @param remoteVersion 后台拉取的最新版本号
     * @param localVersion 本地缓存的当前版本号
     * @return 后台版本号是否不低于本地版本号（本地版本号为空时返回true，后台版本号为空时返回false）
     * */
    public static boolean compare(String remoteVersion, String localVersion) {
        boolean result =  true;
        if (!TextUtils.isEmpty(localVersion)) {
            if (!TextUtils.isEmpty(remoteVersion)) {
                // Only one trailing -debug is removed, so 2.0-debug and 2.0 compare as equal.
                int debugTagLen = "-debug".length();
                if (remoteVersion.endsWith("-debug")) {
                    remoteVersion = remoteVersion.substring(0, remoteVersion.length() - debugTagLen);
                }
                if (localVersion.endsWith("-debug")) {
                    localVersion = localVersion.substring(0, localVersion.length() - debugTagLen);
                }

                String[] remoteVParts = remoteVersion.split("\\.");
                String[] localVParts = localVersion.split("\\.");
                for (int i = 0; i < 3; ++i) {
                    if (part(remoteVParts, i) > part(localVParts, i)) {
                        break;
                    } else if (part(remoteVParts, i) < part(localVParts, i)) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * A missing part counts as 0, and a part is read up to its first non-digit, so "1.2" is
     * "1.2.0" and "3-rc1" is 3.
     */
    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

}
