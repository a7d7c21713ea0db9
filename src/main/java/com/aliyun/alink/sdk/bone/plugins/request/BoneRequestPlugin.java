/*
 * Lets bridge scripts send network requests through AlinkSenderHelper. send and sendMtop each
 * check their arguments in a fixed order and stop at the first problem with a JSON error string.
 * Otherwise they build a TransitoryRequest with opts flattened to strings by toStringParams and
 * params copied by toObjectParams, and send it asynchronously. The listener (BoneRequestListener
 * or BoneMtopRequestListener) gets the callback. sendMtop also requires buildMtopRequest to return
 * a request before sending.
 */
package com.aliyun.alink.sdk.bone.plugins.request;

import android.text.TextUtils;

import com.aliyun.alink.business.helper.AlinkSenderHelper;
import com.aliyun.alink.sdk.bone.plugins.BoneBridgeConfig;
import com.aliyun.alink.sdk.bone.plugins.BoneMtopRequestListener;
import com.aliyun.alink.sdk.bone.plugins.BoneRequestListener;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import mtopsdk.mtop.domain.MtopRequest;

import org.json.JSONObject;

public class BoneRequestPlugin extends BaseBonePlugin {

    public static final String API_SERVER_NAME = "BoneRequest";

    private static final AtomicLong requestCounter = new AtomicLong();

    /**
     * send request
     */
    @MethodExported
    public void send(String method, JSONObject params, JSONObject context, JSONObject opts, BoneCallback callback) {

        String error = null;
        // Checks run in order method, context, opts, then opts.v, and only the first failure is
        // reported. A "v" key that is absent or JSON null counts as missing.
        if (method == null || method.length() <= 0) {
            error = String.format("{ 'code':'4300', 'message':'参数为空', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}", "method");
        } else if (context == null || context.length() <= 0) {
            error = String.format("{ 'code':'4300', 'message':'参数为空', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}", "boneContext");
        } else if (opts == null || opts.length() <= 0) {
            error = String.format("{ 'code':'4300', 'message':'参数为空', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}", "opts");
        } else if (opts.isNull("v")) {
            error = String.format("{ 'code':'4302', 'message':'非法参数', 'extra':{'type':'BAD_PARAMETER', 'parameter':'%s'}}", "opts.v is empty");
        } else {
            boolean isOpenSDK = BoneBridgeConfig.isOpenSDK;
            // The method prefix is switched to match BoneBridgeConfig.isOpenSDK, e.g.
            // "mtop.alink.device.get" becomes "mtop.openalink.device.get" when it is true. Any
            // other prefix is rejected with code 4301.
            if (method.startsWith("mtop.openalink.")) {
                if (!isOpenSDK) {
                    method = method.replaceFirst("mtop.openalink.", "mtop.alink.");
                }
            } else if (method.startsWith("mtop.alink.")) {
                if (true == isOpenSDK) {
                    method = method.replaceFirst("mtop.alink.", "mtop.openalink.");
                }

            } else if ((error == null) || (error.length() <= 0)) {
                error = String.format("{ 'code':'4301', 'message':'非法 method', 'extra':{'type':'BAD_METHOD', 'parameter':'%s'}}", method);
            }

            // Only reached with a valid, possibly rewritten method; the result or failure then
            // arrives through BoneRequestListener, not here.
            if (error == null) {
                TransitoryRequest request = new TransitoryRequest();
                request.setMethod(method);
                request.setOpts(toStringParams(opts));
                request.setParams(toObjectParams(params));
                AlinkSenderHelper.getInstance().asyncSend(request, new BoneRequestListener(this, callback));
            }
        }

        if ((error != null) && (callback != null)) {
            // The error JSON text is passed as the first argument with a null second one; with a
            // null callback the error is not reported.
            callback.failed(error, null);
        }
    }

    /**
     * send request
     */
    @MethodExported
    public void sendMtop(String method, JSONObject params, JSONObject opts, BoneCallback callback) {

        String error = null;
        MtopRequest mtopRequest = null;

        // The do/while(false) block lets each failed check break out with its error, so later
        // checks and the send are skipped.
        do {

            if (method == null || method.length() <= 0) {
                error = String.format("{ 'code':'4300', 'message':'参数为空', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}", "method");
                break;
            }

            if (opts == null || opts.length() <= 0) {
                error = String.format("{ 'code':'4300', 'message':'参数为空', 'extra':{'type':'EMPTY_PARAMETER', 'parameter':'%s'}}", "opts");
                break;
            }

            if (opts.isNull("v")) {
                error = String.format("{ 'code':'4302', 'message':'非法参数', 'extra':{'type':'BAD_PARAMETER', 'parameter':'%s'}}", "opts.v is empty");
                break;
            }

            // Uses the same opts defaults as below; a null result stops the call with code 4304
            // before anything is sent.
            mtopRequest = buildMtopRequest(method, opts);
            if (mtopRequest == null) {
                error = String.format("{ 'code':'4304', 'message':'未知错误', 'extra':{'type':'ERROR_UNKNOWN', 'parameter':'%s'}}", "Generate Mtop Request Failed");
                break;
            }


            TransitoryRequest request = new TransitoryRequest();
            request.setMethod(method);
            request.setOpts(toStringParams(opts));
            request.setParams(toObjectParams(params));
            AlinkSenderHelper.getInstance().asyncSend(request, new BoneMtopRequestListener(this, callback));

            break;

        } while (false);

        // Errors are passed as the message to failed(), with a null code; with a null callback
        // they are not reported at all.
        if ((null != error) && (null != callback)) {
            callback.failed(null, error);
        }

    }


    /**
     * Values are read with optString and keys whose text is empty are dropped, e.g.
     * {"v":"1.0","x":""} gives {v=1.0}; a null json gives an empty map.
     */
    private HashMap<String, String> toStringParams(JSONObject json) {

        HashMap<String, String> data = new HashMap<>();
        if (null != json) {
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (TextUtils.isEmpty(json.optString(key))) {
                    continue;
                }
                data.put(key, json.optString(key));
            }
        }
        return data;
    }

    /**
     * Values keep their org.json types, so nested objects and arrays go in as JSONObject and
     * JSONArray; keys whose opt value is null are skipped.
     */
    private HashMap<String, Object> toObjectParams(JSONObject json) {

        HashMap<String, Object> data = new HashMap<String, Object>();
        if (null != json) {
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object value = json.opt(key);
                if (null == value) {
                    continue;
                }
                data.put(key, json.opt(key));
            }
        }
        return data;
    }


    /**
     * Missing options fall back to version "1.0" with eCode and session both true; a present key
     * overrides its default through optString or optBoolean.
     */
    private final MtopRequest buildMtopRequest(String method, JSONObject opts) {
        MtopRequest request = new MtopRequest();
        request.setApiName(method);

        String v = "1.0";
        if ((null != opts) && opts.has("v")) {
            v = opts.optString("v");
        }
        request.setVersion(v);

        boolean needEcode = true;
        if ((null != opts) && opts.has("eCode")) {
            needEcode = opts.optBoolean("eCode");
        }
        request.setNeedEcode(needEcode);


        boolean needSession = true;
        if ((null != opts) && opts.has("session")) {
            needSession = opts.optBoolean("session");
        }
        request.setNeedSession(needSession);

        return request;
    }
}
