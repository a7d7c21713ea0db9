/*
 * Carries the outcome of a lookup or download: code, message, url and payload.
 */
package com.aliyun.alink.business.acache.ocache;

public class Result<T> {
    public String code;
    public String message;
    public String url;
    public String zips;
    public T result;
}
