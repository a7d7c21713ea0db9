// Stand-in for the alink IoT cloud itself: one in-process store seeded from the data file
// /alink-cloud.json (stubs/alink-cloud.json) and changed by the calls. It answers the API
// methods the app names; ALinkBusinessEx, AlinkSenderHelper and MTopBusiness send to it.
package com.aliyun.alink.business.alink;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.login.LoginService;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.sdk.net.anet.api.AError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

public class ALinkCloud {

    public static final String CODE_SUCCESS = "1000";
    /** The call needs a signed-in account and there is no valid session. */
    public static final int ERROR_SESSION_INVALID = 4001;
    /** The cloud has no such API method. */
    public static final int ERROR_UNKNOWN_METHOD = 4004;

    static final String DATA_FILE = "/alink-cloud.json";

    public interface Callback {
        void onSuccess(MTopResponse response);

        void onFailed(AError error);
    }

    private static ALinkCloud instance;

    /**
     * The data file's content: "account", "devices", "privateData" (dataKey -> dataString),
     * "routerConfigs" (bizCode -> single-router config) and "fullConfig" ({"routers","packages"}).
     */
    private JSONObject store;

    public static synchronized ALinkCloud getInstance() {
        if (instance == null) {
            instance = new ALinkCloud();
            instance.reset();
        }
        return instance;
    }

    /**
     * Host side: drops every change and reloads the store from the data file.
     */
    public synchronized void reset() {
        try {
            InputStream in = ALinkCloud.class.getResourceAsStream(DATA_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            store = JSON.parseObject(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    /**
     * The account ({"openId","nick","avatarUrl"}); the sign-in stand-in signs it in.
     */
    public synchronized JSONObject getAccount() {
        return copy(store.getJSONObject("account"));
    }

    /**
     * Host side (test reader): a copy of the account's devices.
     */
    public synchronized JSONArray getDevices() {
        return copy(store.getJSONArray("devices"));
    }

    /**
     * Host side: takes a device off the account (as an unbind elsewhere would); false if there
     * was none with that uuid.
     */
    public synchronized boolean removeDevice(String uuid) {
        JSONArray devices = store.getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            if (uuid.equals(devices.getJSONObject(i).getString("uuid"))) {
                devices.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Host side: puts a device on the account at index (as a bind elsewhere would).
     */
    public synchronized void addDevice(int index, JSONObject device) {
        store.getJSONArray("devices").add(index, copy(device));
    }

    /**
     * Host side (test reader): the stored dataString for dataKey, null when none was saved.
     */
    public synchronized String getPrivateData(String dataKey) {
        return store.getJSONObject("privateData").getString(dataKey);
    }

    /**
     * Answers one call from the store as it is now; the result reaches cb on the main looper.
     */
    public void request(String method, Map<String, ?> params, final Callback cb) {
        // Asked before taking the store's lock: the sign-in stand-in reads the account from here.
        final Object result = answer(method, params, sessionValid());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result instanceof AError) {
                    cb.onFailed((AError) result);
                } else {
                    cb.onSuccess((MTopResponse) result);
                }
            }
        });
    }

    /**
     * An MTopResponse, or an AError when the call fails.
     */
    private synchronized Object answer(String method, Map<String, ?> params, boolean signedIn) {
        if ("mtop.openalink.app.core.devices.getbyuser".equals(method)) {
            if (!signedIn) {
                return sessionError();
            }
            return success(copy(store.getJSONArray("devices")));
        }
        if ("mtop.openalink.uc.privatedata.get".equals(method)) {
            if (!signedIn) {
                return sessionError();
            }
            String dataString = store.getJSONObject("privateData").getString(param(params, "dataKey"));
            JSONObject data = new JSONObject();
            data.put("dataString", dataString == null ? "" : dataString);
            return success(data);
        }
        if ("mtop.openalink.uc.privatedata.save".equals(method)) {
            if (!signedIn) {
                return sessionError();
            }
            store.getJSONObject("privateData").put(param(params, "dataKey"), param(params, "dataString"));
            return success(new JSONObject());
        }
        // The router configs belong to the app, not to the account: callers send the userId only
        // when someone is signed in, so these need no session.
        if ("mtop.openalink.alinkapp.dsir.get.router".equals(method)) {
            JSONObject router = store.getJSONObject("routerConfigs").getJSONObject(param(params, "bizCode"));
            if (router == null) {
                // Nothing for this bizCode: a response without data.
                return new MTopResponse(null);
            }
            JSONObject data = new JSONObject();
            data.put("router", copy(router));
            return success(data);
        }
        if ("mtop.openalink.alinkapp.dsir.get.routers".equals(method)) {
            return success(copy(store.getJSONObject("fullConfig")));
        }
        return new AError(ERROR_UNKNOWN_METHOD, "unknown method: " + method);
    }

    private static boolean sessionValid() {
        return MemberSDK.getService(LoginService.class).checkSessionValid();
    }

    private static AError sessionError() {
        return new AError(ERROR_SESSION_INVALID, "session invalid, please sign in");
    }

    private static MTopResponse success(Object data) {
        return new MTopResponse(new MTopResponseData(CODE_SUCCESS, data));
    }

    private static String param(Map<String, ?> params, String name) {
        Object value = params == null ? null : params.get(name);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T json) {
        return json == null ? null : (T) JSON.parse(JSON.toJSONString(json));
    }
}
