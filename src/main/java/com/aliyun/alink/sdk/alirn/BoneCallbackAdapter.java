/*
 * Turns BoneCallback results into a React Native Callback call in error-first form: success
 * invokes callback(null, map) and failed invokes callback(errorMap, null). The bridge is stored
 * next to the callback but is not read by these methods.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BoneCallbackAdapter implements BoneCallback {
    final BoneBridge bridge;
    final Callback callback;

    public BoneCallbackAdapter(BoneBridge bridge, Callback callback) {
        this.bridge = bridge;
        this.callback = callback;
    }

    @Override
    public void success(JSONObject result) {
        // Starts as an empty map, so a null result or a failed conversion still sends an empty
        // object; the assignment below happens only when the conversion finishes.
        WritableMap writableMap = Arguments.createMap();
        try {
            if (result != null) {
                writableMap = ReactJsonConverter.toWritableMap(result);
            }
        } catch (JSONException e) {
            RnLog.logError("BoneBridge", "Exception happen in convert result:");
            e.printStackTrace();
        }
        callback.invoke(null, writableMap);
    }

    @Override
    public void failed(String errCode, String errMessage) {
        WritableMap writableMap = Arguments.createMap();
        // Both keys are set straight from the arguments, whatever their values are.
        writableMap.putString("code", errCode);
        writableMap.putString("message", errMessage);
        callback.invoke(writableMap, null);
    }
}
