package com.aliyun.alink.sdk.bone.plugins.useraccount;

import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.sdk.jsbridge.BoneCallback;
import com.aliyun.alink.sdk.jsbridge.methodexport.BaseBonePlugin;
import com.aliyun.alink.sdk.jsbridge.methodexport.MethodExported;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS bridge plugin exposing login state and account details; every failure reports code 4201.
 */
public class BoneUserAccount extends BaseBonePlugin {
    public static final String API_NAME = "BoneUserAccount";

    /**
     * 启动登录流程
     *
     * @param bcb 返回结果如下
     *            <ul>
     *            <li>
     *            <b>success: {result: true}</b>
     *            </li>
     *            <li>
     *            <b>fail: INVOKE_UNKNOW</b>
     *            </li>
     *            </ul>
     */
    @MethodExported
    public void login(BoneCallback bcb) {
        try {
            // Both arguments are null, so no completion is awaited; success means only that the
            // call returned, not that login finished.
            AlinkLoginBusiness.getInstance().login(null,null);

            JSONObject jo = new JSONObject();
            jo.put("result", true);
            bcb.success(jo);
        } catch (JSONException e) {
            e.printStackTrace();
            bcb.failed("4201","INVOKE_UNKNOW");
        }
    }

    /**
     * 启动登出流程
     *
     * @param bcb 返回结果如下
     *            <ul>
     *            <li>
     *            <b>success: {result: true}</b>
     *            </li>
     *            <li>
     *            <b>fail: INVOKE_UNKNOW</b>
     *            </li>
     *            </ul>
     */
    @MethodExported
    public void logout(BoneCallback bcb) {
        try {
           // Same as login: success is reported at once, before logout completes.
           AlinkLoginBusiness.getInstance().logout(null,null);
            JSONObject jo = new JSONObject();
            jo.put("result", true);
            bcb.success(jo);
        } catch (JSONException e) {
            e.printStackTrace();
            bcb.failed("4201","INVOKE_UNKNOW");
        }
    }

    /**
     * 判断当前用户是否已登录
     *
     * @param bcb 返回结果如下
     *            <ul>
     *            <li>
     *            <b>success: {result: boolean}</b>
     *            </li>
     *            <li>
     *            <b>fail: INVOKE_UNKNOW</b>
     *            </li>
     *            </ul>
     */
    @MethodExported
    public void isLogin(BoneCallback bcb) {
        try {
            boolean isLogin = AlinkLoginBusiness.getInstance().isLogin();
            JSONObject jo = new JSONObject();
            jo.put("result", isLogin);
            bcb.success(jo);
        } catch (JSONException e) {
            e.printStackTrace();
            bcb.failed("4201","INVOKE_UNKNOW");
        }
    }

    /**
     * 获取当前登录账号信息
     *
     * @param bcb 返回结果如下
     *            <ul>
     *            <li>
     *            <b>success</b>
     *            <p>
     *            <ul>
     *            <li>auid：string 空字符串</li>
     *            <li>tbid：string 用户ID</li>
     *            <li>avatarUrl：string 用户头像地址</li>
     *            <li>nickName：string 用户昵称</li>
     *            </ul>
     *            </p>
     *            </li>
     *            <li>
     *            <b>fail: INVOKE_UNKNOW</b>
     *            </li>
     *            </ul>
     */
    @MethodExported
    public void getAccountInfo(BoneCallback bcb) {
        // These three values are read outside the try, so anything they throw is not turned into a
        // failed callback.
        String avatarUrl = AlinkLoginBusiness.getInstance().getAvatarUrl();
        String tbId = AlinkLoginBusiness.getInstance().getUserID();
        String nick = AlinkLoginBusiness.getInstance().getNickName();

        try {
            JSONObject jo = new JSONObject();
            // auid is always an empty string; tbid carries the user id.
            jo.put("auid", "");
            jo.put("tbid", tbId);
            jo.put("avatarUrl", avatarUrl);
            jo.put("nickName", nick);
            bcb.success(jo);
        } catch (JSONException e) {
            e.printStackTrace();
            bcb.failed("4201","INVOKE_UNKNOW");
        }
    }

}
