/*
 * Exposes phone-hotspot device provisioning to JavaScript: exported methods start hotspot setup,
 * device discovery, Wi-Fi list queries on a device and switching that device to an access point,
 * all through one lazily created AlinkPhoneAPProvision. Most methods answer their callback at once
 * with {"result":"success"}, which only means the request was handed on. Real outcomes arrive
 * later on the inner listener classes, which build JSON and push it to JavaScript through
 * emitEvent. Each event goes out under API_NAME with a "method" field naming the result type, so
 * the JavaScript side must listen for those events rather than rely on the callback.
 */
package com.aliyun.alink.sdk.bone.plugins.deviceconfig;

import android.text.TextUtils;

import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.AlinkPhoneAPProvision;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.PhoneAPDeviceModel;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.WiFiModel;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;
import com.aliyun.alink.utils.ALog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoneDeviceHotspotConfigure extends BaseBonePlugin {
    public static final String API_NAME = "BoneDeviceHotspotConfigure";


    /**
     * Shared by every exported method and created on first use by whichever one runs first, so a
     * later stopDiscovery or recoverWiFiConnect acts on the same object that started the work.
     */
    private AlinkPhoneAPProvision provision = null;
    /**
     * Created once and then reused for every searchWifiList call.
     */
    private WifiListListener wifiListListener = null;
    /**
     * Holds the latest full device list, copied from provision on each discovery hit.
     */
    private ArrayList<PhoneAPDeviceModel> discoveredDevices = null;


    @MethodExported
    public void isSupportedHotspot(BoneCallback callback) {
        // Replies success without any check on the device or the OS.
        replySuccess(callback);
    }

    @MethodExported
    public void autoSetupHotspot(BoneCallback callback) {
        if (provision == null) {
            provision = new AlinkPhoneAPProvision();
        }
        // A new SetupWifiApListener is passed on each call; its outcome comes back as an
        // autoSetupHotspotResult event.
        provision.setupWifiAP(context, new SetupWifiApListener());
        replySuccess(callback);
    }

    @MethodExported
    public void closeHotspot(BoneCallback callback) {
        if (provision == null) {
            provision = new AlinkPhoneAPProvision();
        }
        // Success is replied as soon as recoverWiFiConnect returns, and no event reports its
        // outcome.
        provision.recoverWiFiConnect(context);
        replySuccess(callback);
    }

    @MethodExported
    public void discoverDevices(BoneCallback callback) {
        if (provision == null) {
            provision = new AlinkPhoneAPProvision();
        }
        // Found devices are reported through DiscoveryListener as discoverDevicesResult events.
        provision.discoveryDevices(new DiscoveryListener());
        replySuccess(callback);
    }

    @MethodExported
    public void stopDiscoverDevices(BoneCallback callback) {
        if (provision == null) {
            provision = new AlinkPhoneAPProvision();
        }
        provision.stopDiscovery();
        replySuccess(callback);
    }

    @MethodExported
    public void searchWifiList(JSONObject params, BoneCallback callback) {
        ALog.d(API_NAME, "searchWifiList(), call");
        // Invalid input is only logged: on these paths neither a callback reply nor an event is
        // sent.
        if (params == null) {
            ALog.d(API_NAME, "searchWifiList(), params json is empty");
            return;
        }
        try {
            // getString throws JSONException when "host" is missing, and the catch below handles
            // it.
            String host = params.getString("host");
            if (TextUtils.isEmpty(host)) {
                ALog.d(API_NAME, "searchWifiList(), host is empty");
                return;
            }

            if (provision == null) {
                provision = new AlinkPhoneAPProvision();
            }
            if (wifiListListener == null) {
                wifiListListener = new WifiListListener();
            }
            // The list comes back as a searchWifiListResult event, carrying either a wifiList or a
            // TIMEOUT error.
            provision.getWiFiList(host, wifiListListener);
        } catch (Exception e) {
            ALog.d(API_NAME, "searchWifiList(), err = " + e.toString());
            return;
        }


    }

    @MethodExported
    public void stopSearchWifiList(BoneCallback callback) {
        if (provision == null) {
            provision = new AlinkPhoneAPProvision();
        }
        provision.stopDeviceUnicast();
        replySuccess(callback);
    }

    @MethodExported
    public void switchToAccessPoint(JSONObject deviceParams, JSONObject apInfo, final BoneCallback callback) {
        ALog.d(API_NAME, "switchToAccessPoint(), call");
        // Missing params, missing keys or empty host/ssid fail the callback with PARAMS_ERROR.
        if (deviceParams == null || apInfo == null) {
            ALog.d(API_NAME, "switchToAccessPoint(), parmas is empty");
            callback.failed("PARAMS_ERROR", "params is empty");
            return;
        }

        try {
            // Only host and ssid must be non-empty; pwd and security are not checked, so empty
            // strings for them pass through to switchAP.
            String host = deviceParams.getString("host");
            String security = deviceParams.getString("security");
            String ssid = apInfo.getString("ssid");
            String pwd = apInfo.getString("password");

            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ssid)) {
                ALog.d(API_NAME, "switchToAccessPoint(), host or ssid is empty");
                callback.failed("PARAMS_ERROR", "host or ssid is empty");
                return;
            }
            ALog.d(API_NAME, "swithchToAccessPoint(), host = " + host + " ,security = " + security + " ,ssid=" + ssid);

            if (provision == null) {
                provision = new AlinkPhoneAPProvision();
            }
            // Success here only means the switch was started; its result arrives as
            // switchToAccessPointResult from SwitchApListener.
            provision.switchAP(host, ssid, pwd, security, new SwitchApListener());
            replySuccess(callback);
        } catch (Exception err) {
            ALog.d(API_NAME, "switchToAccessPoint(), err = " + err.toString());
            callback.failed("PARAMS_ERROR", err.toString());
            return;
        }

    }

    /**
     * The callback is called even if the put fails, in which case it receives an empty object.
     */
    private void replySuccess(BoneCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("result", "success");
        } catch (Exception e) {
        }
        callback.success(data);
    }

    /**
     * Adds a "method" key to the caller's object in place, then emits it on the API_NAME channel;
     * for example emitEvent("autoSetupHotspotResult", {"result":{"result":"success"}}) sends
     * {"result":{"result":"success"},"method":"autoSetupHotspotResult"}.
     */
    private void emitEvent(String emitType, JSONObject data) {
        try {
            data.put("method", emitType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.jsBridge.emit(API_NAME, data);
    }


    /**
     * Turns the hotspot setup outcome into a single autoSetupHotspotResult event whose
     * result.result is "success" from onEnable or "failure" from onFail.
     */
    class SetupWifiApListener implements AlinkPhoneAPProvision.ISetupWifiAPListener {

        @Override
        public void onEnable() {
            try {
                JSONObject result = new JSONObject();
                result.put("result", "success");

                JSONObject eventData = new JSONObject();
                eventData.put("result", result);
                emitEvent("autoSetupHotspotResult", eventData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail() {
            try {
                JSONObject result = new JSONObject();
                result.put("result", "failure");

                JSONObject eventData = new JSONObject();
                eventData.put("result", result);
                emitEvent("autoSetupHotspotResult", eventData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    class DiscoveryListener implements AlinkPhoneAPProvision.IDiscoveryListener {

        @Override
        public void onFound(PhoneAPDeviceModel model) {
            ALog.d(API_NAME, "discovery, onFound()");
            // The list is created lazily, then cleared and refilled from provision on every hit,
            // so each event carries the whole discovered list and not just the model passed in.
            if (discoveredDevices == null) {
                discoveredDevices = new ArrayList<PhoneAPDeviceModel>();
            }
            discoveredDevices.clear();
            discoveredDevices.addAll(provision.getDiscoveryDevices());
            ALog.d(API_NAME, "discovey, onFound(),size = " + discoveredDevices.size());


            // An empty list sends no event.
            if (discoveredDevices.size() != 0) {
                try {
                    JSONArray deviceList = new JSONArray();
                    // Each device becomes an object with sn, host, model and security keys, where
                    // sn is taken from deviceId.
                    for (PhoneAPDeviceModel device : discoveredDevices) {
                        JSONObject dev = new JSONObject();
                        dev.put("sn", device.deviceId);
                        dev.put("host", device.host);
                        dev.put("model", device.model);
                        dev.put("security", device.security);

                        deviceList.put(dev);
                    }
                    JSONObject result = new JSONObject();
                    result.put("devices", deviceList);

                    JSONObject eventData = new JSONObject();
                    eventData.put("result", result);
                    emitEvent("discoverDevicesResult", eventData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Converts a device's Wi-Fi scan into searchWifiListResult events: a wifiList array on
     * success, or an error with code TIMEOUT.
     */
    class WifiListListener implements AlinkPhoneAPProvision.IGetWiFiListListener {

        @Override
        public void onResult(List<WiFiModel> wifiList) {
            //wifi list
            if (wifiList == null || wifiList.size() == 0) {
                // A null or empty scan returns without emitting anything.
                return;
            }
            try {
                JSONArray wifis = new JSONArray();
                for (WiFiModel wifi : wifiList) {
                    JSONObject objWifi = new JSONObject();
                    objWifi.put("xssid", wifi.xssid);
                    objWifi.put("ssid", wifi.ssid);
                    objWifi.put("rssi", wifi.rssi);
                    objWifi.put("auth", wifi.auth);
                    wifis.put(objWifi);
                }

                JSONObject data = new JSONObject();
                data.put("wifiList", wifis);

                JSONObject result = new JSONObject();
                result.put("result", data);
                emitEvent("searchWifiListResult", result);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onTimeOut() {
            try {
                JSONObject error = new JSONObject();
                // The timeout payload has no result key, only {"error":{"code":"TIMEOUT"}}, which
                // lets JavaScript tell it apart from a list.
                error.put("code", "TIMEOUT");

                JSONObject result = new JSONObject();
                result.put("error", error);
                emitEvent("searchWifiListResult", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reports the outcome of switchAP as switchToAccessPointResult:
     * {"result":{"result":"success"}} on success, or {"error":{"msg":...}} on failure, with the
     * message passed through unchanged.
     */
    class SwitchApListener implements AlinkPhoneAPProvision.ISwitchAPListenr {

        @Override
        public void onSucc() {
            try {
                JSONObject data = new JSONObject();
                data.put("result", "success");

                JSONObject result = new JSONObject();
                result.put("result", data);
                emitEvent("switchToAccessPointResult", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String msg) {
            try {
                JSONObject data = new JSONObject();
                data.put("msg", msg);

                JSONObject result = new JSONObject();
                result.put("error", data);
                emitEvent("switchToAccessPointResult", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
