package com.aliyun.alink.sdk.bone.plugins.ut;

import com.aliyun.alink.business.ut.UTBusiness;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;

import org.json.JSONObject;

/**
 * 提供 UserTrack
 * <p>
 * 模块名：BoneUserTrack
 */

public class BoneUTBridgePlugin extends BaseBonePlugin {
    public static final String API_NAME = "BoneUserTrack";

    /**
     * 根据传入的事件名称进行埋点跟踪
     *
     * @param eventID  事件ID。
     * @param arg1     事件内容1。
     * @param arg2     事件内容2。
     * @param args     参数。
     * @param callback 返回结果。
     */
    @MethodExported
    public void commitEvent(String eventID, String arg1, String arg2, JSONObject args, BoneCallback callback) {
        // A null args becomes an empty string rather than "null".
        UTBusiness.sendUTEvent(eventID, arg1, arg2, (args == null) ? "" : args.toString());
        JSONObject jo = new JSONObject();
        try {
            jo.put("result", "success");
        } catch (Exception e) {
        }
        // Success is reported whatever the tracking call did.
        callback.success(jo);
    }
}
