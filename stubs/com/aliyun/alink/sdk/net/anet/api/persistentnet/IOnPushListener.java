// Stand-in for the alink cloud client's push listener: filter() picks the push methods it wants.
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

public interface IOnPushListener {

    void onCommand(String json);

    boolean filter(String method);
}
