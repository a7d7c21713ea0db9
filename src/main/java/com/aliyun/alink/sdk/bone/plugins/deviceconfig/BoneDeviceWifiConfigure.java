/*
 * Exposes smart-config Wi-Fi provisioning to JavaScript: it reads the phone's current SSID, starts
 * and stops a broadcast provisioning run through the DeviceCenterBiz singleton, and reports
 * outcomes as configureResult events. startConfigure answers its callback as soon as the run is
 * launched. ConfigListener later emits either the success map, once the device reaches the
 * wait-for-activation state, or an error with its code and message. Events carry a "method" field
 * added by emitEvent and go out under API_NAME.
 */
package com.aliyun.alink.sdk.bone.plugins.deviceconfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.DeviceCenterBiz;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.deviceconfig.IConfigCallback;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.DCAliMode;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams.DCAlibabaConfigParams;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;
import com.aliyun.alink.utils.ALog;

import java.util.Map;

import org.json.JSONObject;

public class BoneDeviceWifiConfigure extends BaseBonePlugin {
    public static final String API_NAME = "BoneDeviceWifiConfigure";

    /**
     * 获取当前连接WiFi的ssid
     *
     * @param callback
     */
    @MethodExported
    public void getCurrentSsid(BoneCallback callback) {
        ALog.d(API_NAME, "getCurrentSsid()");
        // With no callback there is no way to reply, so the call does nothing.
        if (callback == null) return;
        // Checked first so that a mobile-data connection fails with NO_WIFI instead of reaching
        // getCurrentSsid.
        if (!isWifiConnected(context)) {
            callback.failed("NO_WIFI", "当前连接不是WiFi网络");
            return;
        }
        String ssid = DeviceCenterBiz.getInstance().getCurrentSsid(context);
        // A null or empty SSID from DeviceCenterBiz maps to EMPTY_SSID.
        if (!TextUtils.isEmpty(ssid)) {
            JSONObject data = new JSONObject();
            try {
                data.put("ssid", ssid);
            } catch (Exception e) {
            }
            callback.success(data);
        } else {
            callback.failed("EMPTY_SSID", "获取SSID错误");
        }

    }


    @MethodExported
    public void startConfigure(String ssid, String password, String pk, BoneCallback callback) {
        ALog.d(API_NAME, "startConfigure()");
        if (TextUtils.isEmpty(ssid)) {
            ALog.d(API_NAME, "startConfigure(),ssid is empty");
            if(callback != null){
                callback.failed("SSID_EMPTY","ssid is empty");
            }
            return;
        }
        // Every run uses broadcast mode and aliVersion 2; pk becomes the model, with
        // shouldFilterModel set.
        DCAlibabaConfigParams params = new DCAlibabaConfigParams();
        params.ssid = ssid;
        params.password = password;
        params.aliMode = DCAliMode.Broadcast;
        params.aliVersion = 2;
        params.model = pk;
        params.shouldFilterModel = true;
        try {
            DeviceCenterBiz.getInstance().startDeviceConfig(context, params, new ConfigListener());
            // Success means the run was started; the result comes later as a configureResult
            // event.
            callback.success(null);
        } catch (Exception err) {
            ALog.d(API_NAME, "startConfigure(),err, e= " +err.toString());
            err.printStackTrace();
            callback.failed("SDK_ERROR",err.toString());
        }
    }

    /**
     * 中断配网
     *
     * @param callback
     */
    @MethodExported
    public void stopConfigure(BoneCallback callback) {
        ALog.d(API_NAME, "stopConfigure()");
        try {
            DeviceCenterBiz.getInstance().stopDeviceConfig();
            callback.success(null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.failed("SDK_ERROR", e.toString());
        }
    }


    /**
     * Mutates data by adding "method", then emits it under API_NAME; if the put fails, the error
     * is printed and the object is still emitted.
     */
    private void emitEvent(String emitType, JSONObject data) {
        try {
            data.put("method", emitType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.jsBridge.emit(API_NAME, data);
    }


    class ConfigListener implements IConfigCallback {

        @Override
        public void onSuccess(Map info) {
            try {
                ALog.d(API_NAME, "success,info=" + com.alibaba.fastjson.JSONObject.toJSONString(info));
                // Only the state value decides whether anything is emitted, and a missing or null
                // state emits nothing.
                if (info != null && info.containsKey("state") && info.get("state") != null) {
                    // A non-String state throws ClassCastException here, which the catch turns
                    // into a log line with no event.
                    String state = (String) info.get("state");
                    // Only CODE_CONFIG_SUCC_WAIT_ACTIVE emits; for example
                    // {"state":"CODE_CONFIG_SUCC_WAIT_ACTIVE", ...} becomes
                    // {"result":{"state":"CODE_CONFIG_SUCC_WAIT_ACTIVE",
                    // ...},"method":"configureResult"}.
                    if (state.equals("CODE_CONFIG_SUCC_WAIT_ACTIVE")) {
                        JSONObject data = new JSONObject(info);

                        JSONObject result = new JSONObject();
                        result.put("result", data);
                        emitEvent("configureResult", result);
                    } else {
                        //其他状态不抛错
                    }
                }
            } catch (Exception e) {
                ALog.d(API_NAME, "startProvision Success，parse error");
            }

        }

        @Override
        public void onFailure(DCErrorCode errorCode) {
            try {
                JSONObject result = new JSONObject();
                JSONObject data = new JSONObject();
                // The failure payload is {"error":{"code":...,"msg":...}}, taken straight from the
                // DCErrorCode.
                data.put("code", errorCode.code);
                data.put("msg", errorCode.msg);
                result.put("error", data);
                emitEvent("configureResult", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns true only when the context, the connectivity service and an active network all exist
     * and that network's type is TYPE_WIFI; any missing piece gives false.
     */
    private boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }

            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return false;
            }
            return true;
        }
        return false;
    }
}
