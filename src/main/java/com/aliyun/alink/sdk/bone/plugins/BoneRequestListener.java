package com.aliyun.alink.sdk.bone.plugins;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.sdk.bone.plugins.request.BoneRequestPlugin;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Answers a BoneRequest.send call: the response data goes to success as a JSONObject (a value
 * that is not an object, e.g. an array, as {"data": value}; no data as null), an error's code
 * and message go to failed. With a null callback nothing is reported.
 */
public class BoneRequestListener implements ALinkBusinessEx.IListener {

    final BoneRequestPlugin plugin;
    final BoneCallback callback;

    public BoneRequestListener(BoneRequestPlugin plugin, BoneCallback callback) {
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
        if (callback == null) {
            return;
        }
        // The origin response must be an MTopResponse or null; any other type throws
        // ClassCastException.
        MTopResponse mtopResponse = (MTopResponse) response.getOriginResponseObject();
        Object data = null;
        if (mtopResponse != null && mtopResponse.data != null) {
            data = mtopResponse.data.data;
        }
        // A missing envelope and a null payload both reach success as null.
        if (data == null) {
            callback.success(null);
            return;
        }
        JSONObject result;
        try {
            // fastjson value -> its JSON text -> org.json value
            Object value = new JSONTokener(JSON.toJSONString(data)).nextValue();
            if (value instanceof JSONObject) {
                result = (JSONObject) value;
            } else {
                result = new JSONObject();
                result.put("data", value);
            }
        } catch (JSONException e) {
            Log.e("BoneRequestListener", "can not convert response data", e);
            // The empty code marks a local conversion failure, not an error code from the server.
            callback.failed("", e.getMessage());
            return;
        }
        callback.success(result);
    }

    @Override
    public void onFailed(TransitoryRequest request, AError error) {
        if (callback == null) {
            return;
        }
        // error must be non-null. Its code goes out as decimal text, for example "-1".
        callback.failed(String.valueOf(error.getCode()), error.getMsg());
    }
}
