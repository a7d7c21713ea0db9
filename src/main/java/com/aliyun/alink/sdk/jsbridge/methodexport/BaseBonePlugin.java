package com.aliyun.alink.sdk.jsbridge.methodexport;

import android.content.Context;
import android.content.Intent;

import com.aliyun.alink.sdk.jsbridge.IJSBridge;

/**
 * Base of the JS bridge plugins. BoneBridgeNative makes one instance per bridge, calls
 * onInitialize once, and passes on the host's lifecycle and activity results.
 */
public class BaseBonePlugin {

    protected Context context;
    protected IJSBridge jsBridge;

    /**
     * A subclass overriding this must call super, or context and jsBridge stay null.
     */
    public void onInitialize(Context context, IJSBridge jsBridge) {
        this.context = context;
        this.jsBridge = jsBridge;
    }

    /**
     * Every plugin of the bridge gets every result, so check requestCode to pick out your own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Called when the bridge goes away; the instance is not used afterwards.
     */
    public void destroy() {
    }
}
