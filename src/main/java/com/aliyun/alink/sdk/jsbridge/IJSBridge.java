package com.aliyun.alink.sdk.jsbridge;

import android.app.Activity;

import org.json.JSONObject;

/**
 * What a plugin may ask of the JS side of the bridge.
 */
public interface IJSBridge {

    /**
     * Sends an event with its payload to JS.
     */
    void emit(String event, JSONObject params);

    /**
     * Results of activities that a plugin starts come back through
     * BaseBonePlugin.onActivityResult, to every plugin.
     */
    Activity getCurrentActivity();

    /**
     * Asks the page to reload its bundle.
     */
    void reload();
}
