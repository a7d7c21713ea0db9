// Stand-in for the device provisioning SDK's Wi-Fi config (broadcast mode): a device in range
// (NearbyDevices) of the requested model takes the config; results are posted to the main looper.
package com.aliyun.alink.business.devicecenter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.devicecenter.deviceconfig.IConfigCallback;
import com.aliyun.alink.business.devicecenter.deviceconfig.model.configparams.DCAlibabaConfigParams;

import java.util.HashMap;
import java.util.Map;

public class DeviceCenterBiz {

    private static final String STATE_CONFIG_SUCC_WAIT_ACTIVE = "CODE_CONFIG_SUCC_WAIT_ACTIVE";
    /** No device that may take the config answered. */
    private static final String ERROR_NO_DEVICE = "DEVICE_NOT_FOUND";

    private static final DeviceCenterBiz instance = new DeviceCenterBiz();

    /** Holds the pending result, so that stopDeviceConfig can drop it. */
    private Handler configHandler;

    public static DeviceCenterBiz getInstance() {
        return instance;
    }

    /**
     * The ssid of the Wi-Fi the phone is connected to, without quotes; null when there is none.
     */
    public String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The first device in range of params.model (any device when shouldFilterModel is false)
     * joins params.ssid; otherwise the config fails.
     */
    public void startDeviceConfig(Context context, DCAlibabaConfigParams params, final IConfigCallback callback) {
        NearbyDevices.Device found = null;
        for (NearbyDevices.Device device : NearbyDevices.all()) {
            if (!params.shouldFilterModel || device.model.equals(params.model)) {
                found = device;
                break;
            }
        }
        Runnable result;
        if (found != null) {
            final Map<String, Object> info = new HashMap<String, Object>();
            info.put("state", STATE_CONFIG_SUCC_WAIT_ACTIVE);
            info.put("model", found.model);
            info.put("deviceId", found.deviceId);
            info.put("ssid", params.ssid);
            result = new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(info);
                }
            };
        } else {
            final DCErrorCode error = new DCErrorCode(ERROR_NO_DEVICE, "no device of model " + params.model + " in range");
            result = new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(error);
                }
            };
        }
        configHandler = new Handler(Looper.getMainLooper());
        configHandler.post(result);
    }

    /**
     * Drops the result of a config still pending.
     */
    public void stopDeviceConfig() {
        if (configHandler != null) {
            configHandler.removeCallbacksAndMessages(null);
        }
    }
}
