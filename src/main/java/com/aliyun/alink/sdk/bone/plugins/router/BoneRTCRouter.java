/*
 * Exposes page routing to the JS bridge. open copies extraParam into a Bundle and navigates from
 * the bridge's current activity through ARouter, either plainly or for a result. isValidURL
 * reports ARouter's own URL check as {result: boolean}. When a for-result launch returns with
 * request code 1001, onActivityResult converts the returned extras to JSON and emits them as the
 * "BoneReceivedResult" event, so open with isReceivedResult and onActivityResult work as a pair.
 */
package com.aliyun.alink.sdk.bone.plugins.router;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.page.pageroutor.ExtraBundle;
import com.aliyun.alink.sdk.bone.plugins.BundleConverter;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BoneRTCRouter extends BaseBonePlugin {

    /**
     * Registry key under which BoneKitSDK.setupBridge exposes this plugin; JS callers use this
     * string, not the class name.
     */
    public static final String NAME = "BoneRCTRouter";

    /**
     * Passed to navigateForResult; onActivityResult ignores every other request code, so results
     * from other launches are not emitted.
     */
    public static final int REQUEST_CODE_BONEROUTER = 1001;

    @MethodExported
    public void open(String url, JSONObject extraParam, JSONObject options, final BoneCallback cb) {
        JSONObject result = new JSONObject();
        Bundle bundle = null;
        // When extraParam is null the bundle stays null and is handed to ARouter.putExtras that
        // way.
        if (extraParam != null && !TextUtils.isEmpty(extraParam.toString())) {
            bundle = new Bundle();

            Iterator<String> iterator = extraParam.keys();
            try {
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each value is stored as a string. A JSONException ends the loop, keeping the
                    // keys copied so far, and "extraParams" is still added below.
                    bundle.putString(key, extraParam.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole object is also kept as one JSON string, so {"id":"5"} gives bundle keys
            // "id" -> "5" and "extraParams" -> "{\"id\":\"5\"}".
            bundle.putString("extraParams", extraParam.toString());
        }
        // Navigation needs a live activity; without the bridge or its current activity the
        // callback fails with code 4801.
        if (jsBridge != null && jsBridge.getCurrentActivity() != null) {
            Activity activity = jsBridge.getCurrentActivity();
            boolean isReceivedResult = false;
            if (options != null && !TextUtils.isEmpty(options.toString())) {
                try {
                    // A missing key, or a value that can't be read as a boolean, throws and is
                    // swallowed, so the flag stays false and plain navigation is used.
                    isReceivedResult = options.getBoolean("isReceivedResult");
                } catch (JSONException e) {
                }
            }
            if (isReceivedResult) {
                ExtraBundle extras = ARouter.putExtras(bundle);
                // Launched for a result so the target's reply reaches onActivityResult with
                // REQUEST_CODE_BONEROUTER.
                boolean navigated = extras.navigateForResult(activity, url, REQUEST_CODE_BONEROUTER);
                if (navigated) {
                    try {
                        result.put("result", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cb.success(result);
                } else {
                    // Reached when ARouter returns false; the failure carries an empty error code.
                    cb.failed("", "url is validate");
                }

            } else {
                ExtraBundle extras = ARouter.putExtras(bundle);
                // Plain navigation: no "BoneReceivedResult" event will follow.
                boolean navigated = extras.navigate(activity, url);
                if (navigated) {
                    try {
                        result.put("result", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cb.success(result);
                } else {

                    cb.failed("", "url is validate");
                }

            }
        } else {
            cb.failed("4801", "FAILED_NO_INITIALIZED");
        }
    }

    @MethodExported(name = "isValidURL")
    public void isValidURL(String url, BoneCallback cb) {
        // The callback always gets success; only the result field changes with ARouter's answer.
        boolean result = ARouter.isValidURL(url);
        JSONObject jo = new JSONObject();
        if (result) {
            try {
                jo.put("result", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                jo.put("result", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cb.success(jo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base plugin handling runs first, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BONEROUTER) {
            JSONObject jsonObject = null;
            if (data != null) {
                try {
                    // If conversion throws, jsonObject stays null.
                    jsonObject = BundleConverter.convert(data.getExtras());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Emitted even when data is null or conversion failed, with a null payload; it goes
            // out as an event because the open callback has already completed.
            jsBridge.emit("BoneReceivedResult", jsonObject);
        }
    }
}
