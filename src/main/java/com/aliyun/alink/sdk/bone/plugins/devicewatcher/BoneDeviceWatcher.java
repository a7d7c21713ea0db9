/*
 * Connects a JavaScript bridge to the device push channel: script calls add or remove device ids
 * on a DeviceBusiness watch list and start or stop watching, and matching pushes come back to the
 * script as bridge events. onInitialize must run first; until then deviceBusiness is null and
 * every exported method fails with 4801. Pushes pass through DownstreamListener.filter, which
 * checks the shared paused flag and the event name, then onCommand hands them to dispatchMessage.
 * dispatchMessage reshapes them and calls jsBridge.emit. destroy tears down the same
 * DeviceBusiness in a fixed order.
 */
package com.aliyun.alink.sdk.bone.plugins.devicewatcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.alink.business.downstream.DeviceBusiness;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.IJSBridge;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 事件名称：
 * 1. attachSubDevice
 * 2. detachSubDevice
 * 3. deviceStatusChange
 * 4. open.callback.unify.deviceStatusChange
 * 5. deviceStatusChangeArray
 *
 *
 */
public class BoneDeviceWatcher extends BaseBonePlugin {

    public static final String API_NAME = "BoneDeviceWatcher";

    /**
     * Starts true, so filter rejects every push until onResume clears it; onPause sets it again.
     */
    boolean paused = true;

    /**
     * 正在进行watch过程，如果为true，则表示该插件正在监控
     */
    boolean watching = false;

    /**
     * Created in onInitialize and torn down in destroy; each exported method checks it for null
     * before doing anything else.
     */
    DeviceBusiness deviceBusiness = null;

    /**
     * Watch a list of device
     *
     * @param params  Watch a list of device
     * @param callback callback of this call
     */
    @MethodExported
    public void addUUIDs(JSONArray params, BoneCallback callback) {
        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }

        if (params == null || params.length() == 0) {
            callback.failed("4502", "uuid is empty");
            return;
        }

        // Every entry is read with optString, so numbers become their text form, and entries are
        // passed on without checking for blanks or duplicates.
        List<String> uuids = new ArrayList<>(params.length());
        for (int i = 0; i < params.length(); ++i) {
            uuids.add(params.optString(i));
        }

        deviceBusiness.watch(uuids);
        // The first successful add starts watching by itself, so the script does not have to call
        // startWatch as well.
        if (!watching) {
            beginWatching();
        }
        callback.success(new JSONObject());

    }

    /**
     * Remove a list of device
     *
     * @param params  the list will be removed.
     * @param callback callback of this call
     */
    @MethodExported
    public void removeUUIDs(JSONArray params, BoneCallback callback) {

        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }

        if (params == null || params.length() == 0) {
            callback.failed("4502", "uuid is empty");
            return;
        }

        List<String> uuids = new ArrayList<>(params.length());
        for (int i = 0; i < params.length(); ++i) {
            uuids.add(params.optString(i));
        }
        // Removing ids leaves the watching flag and the watch session as they are, even when no
        // ids remain.
        deviceBusiness.unwatch(uuids);
        callback.success(new JSONObject());

    }

    /**
     * Remove all device
     *
     * @param callback callback of this call
     */
    @MethodExported
    public void removeAllUUID(BoneCallback callback) {
        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }
        deviceBusiness.unwatchAll();
        callback.success(new JSONObject());

    }

    /**
     * Check if a device is watched
     *
     * @param uuid    uuid of the device
     * @param callback callback
     */
    @MethodExported
    public void hasUUID(String uuid, BoneCallback callback) {
        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }
        if (TextUtils.isEmpty(uuid)) {
            callback.failed("4501", "empty uuid");
            return;
        }
        // The answer comes from deviceBusiness and goes back as {"result": true|false}.
        boolean watched = deviceBusiness.isWatched(uuid);
        JSONObject result = new JSONObject();
        try {
            result.put("result", watched);
        } catch (Exception e) {
        }
        callback.success(result);
    }

    /**
     * Check if device watcher is working
     *
     * @param callback callback
     */
    @MethodExported
    public void isWatch(BoneCallback callback) {

        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }

        JSONObject result = new JSONObject();
        try {
            // Reports the local flag set by beginWatching and endWatching; deviceBusiness is not
            // asked.
            result.put("result", watching);
        } catch (Exception e) {
        }
        callback.success(result);
    }

    /**
     * Start DeviceWatcher
     *
     * @param callback callback of this call
     */
    @MethodExported
    public void startWatch(BoneCallback callback) {
        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }
        beginWatching();
        callback.success(new JSONObject());
    }

    /**
     * Stop DeviceWatcher
     *
     * @param callback callback of this call
     */
    @MethodExported
    public void stopWatch(BoneCallback callback) {
        if (deviceBusiness == null) {
            callback.failed("4801", "ERROR_NOT_INITIALIZED");
            return;
        }
        endWatching();
        callback.success(new JSONObject());
    }

    @Override
    public void onInitialize(Context context, IJSBridge jsbridge) {
        super.onInitialize(context, jsbridge);
        deviceBusiness = new DeviceBusiness();
        // From here on, pushes reach filter and onCommand on this listener, and through them
        // dispatchMessage.
        deviceBusiness.setDownstreamListener(new DownstreamListener(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Teardown order: stop watching, detach the listener so no push reaches dispatchMessage,
        // clear the watch list, then destroy the business object.
        deviceBusiness.stopWatching(1);
        deviceBusiness.setDownstreamListener(null, false);
        deviceBusiness.unwatchAll();
        deviceBusiness.destroy();
    }

    void beginWatching() {
        watching = true;
        deviceBusiness.startWatching(1);
    }

    void endWatching() {
        watching = false;
        deviceBusiness.stopWatching(1);
    }

    class DownstreamListener implements IOnPushListener {

        private DownstreamListener() {
        }

        @Override
        public void onCommand(String response) {
            dispatchMessage(response);
        }

        @Override
        public boolean filter(String method) {

            // Returns true only while not paused and only for the five event names, compared
            // without regard to case.
            if (paused) {
                return false;
            }

            if ("attachSubDevice".equalsIgnoreCase(method)
                    || "detachSubDevice".equalsIgnoreCase(method)
                    || "deviceStatusChange".equalsIgnoreCase(method)
                    || "deviceStatusChangeArray".equalsIgnoreCase(method)
                    || "open.callback.unify.deviceStatusChange".equalsIgnoreCase(method)) {
                return true;
            } else {
                return false;
            }

        }

    }

    protected void dispatchMessage(String message) {
        JSONObject messageObject = null;
        String method = "";
        try {
            // Text that is not JSON, or an object without a string "method", throws here;
            // messageObject is then set to null and the message is dropped.
            messageObject = new JSONObject(message);
            method = messageObject != null ? messageObject.getString("method") : "";
        } catch (Exception e) {
            Log.e(API_NAME, "handleMessage()", e);
            messageObject = null;
        }
        if (messageObject == null) {
            return;
        }

        String event = method;
        // Array pushes are emitted under the single-device name, one event per entry, so scripts
        // handle one event type.
        if ("deviceStatusChangeArray".equalsIgnoreCase(method)) {
            event = "deviceStatusChange";
        }

        // The contents of params.data are lifted into params itself, e.g.
        // {"uuid":"A","data":{"status":1}} becomes {"uuid":"A","status":1}. If params is missing,
        // the null access throws and is logged, and the event is still renamed, so the message is
        // emitted with whatever params holds.
        if ("open.callback.unify.deviceStatusChange".equalsIgnoreCase(event)) {
            try {
                JSONObject jsonParams = messageObject.optJSONObject("params");
                JSONObject jsonData = jsonParams.optJSONObject("data");
                if (jsonData != null) {
                    jsonParams.remove("data");
                    for (Iterator<String> jsonDataIter = jsonData.keys(); jsonDataIter.hasNext(); ) {
                        String jsonDataKey = jsonDataIter.next();
                        Object jsonDataKeyValue = jsonData.get(jsonDataKey);
                        jsonParams.put(jsonDataKey, jsonDataKeyValue);
                    }
                }
                event = "deviceStatusChange";
            } catch (Exception e) {
                Log.e(API_NAME, "onDownStreamMessage", e);
                event = "deviceStatusChange";
            }
        }

        // Every other event is emitted with the "params" object as it is, which is null when
        // params is absent or not an object.
        if (!"deviceStatusChangeArray".equalsIgnoreCase(method)) {

            try {
                JSONObject params = messageObject.optJSONObject("params");
                jsBridge.emit(event, params);
            } catch (Exception e) {
                Log.e(API_NAME, "onDownStreamMessage", e);
            }

        } else {
            try {
                JSONArray array = messageObject.getJSONArray("params");

                if (array != null && array.length() > 0) {

                    // Entries are walked from last to first, and only ids on the watch list are
                    // emitted. Any exception, such as an entry without "uuid", is logged and ends
                    // the loop, so the entries not yet visited are not emitted.
                    for (int index = array.length() - 1; index >= 0; --index) {
                        JSONObject item = array.optJSONObject(index);
                        String uuid = item.getString("uuid");

                        if (!deviceBusiness.isWatched(uuid)) {
                            continue;
                        }

                        jsBridge.emit(event, item);
                    }
                }

            } catch (Exception e) {
                Log.e(API_NAME, "onDownstreamDeviceStatusChangeArray", e);
            }
        }
    }

}
