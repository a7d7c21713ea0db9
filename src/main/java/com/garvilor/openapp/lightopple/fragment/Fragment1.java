/*
 * Shows the signed-in user's devices in a ListView and opens a device's page when a row is tapped.
 * Each time the screen resumes, it checks login, fetches the device list through the SDK, parses
 * the JSON into HomeDevice objects and hands the shared deviceList to a fresh HomeListViewAdapter.
 * A broadcast with the "MainActivity_Broadcast" action hides the list, and a push listener reloads
 * it when a device is unbound. Error 4001 triggers a session refresh, then a logout, then a login,
 * in that order, before the list loads again.
 */
package com.garvilor.openapp.lightopple.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.page.pageroutor.ARouter;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.garvilor.openapp.lightopple.R;
import com.garvilor.openapp.lightopple.adapter.HomeListViewAdapter;
import com.garvilor.openapp.lightopple.models.BroadCastManager;
import com.garvilor.openapp.lightopple.models.HomeDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @explain: 设备列表Fragment
 */
public class Fragment1 extends Fragment {
    private ListView devListView;
    private HomeListViewAdapter devListAdapter;
    private View view;
    private LoginStatusBroadcastReceiver mReceiver;
    private DevicePushListener pushListener;
    /**
     * Rows and clicks both index this one list; after a successful parse it is cleared and
     * refilled in place, never replaced, so the adapter and the click handler keep seeing the same
     * instance.
     */
    private List<HomeDevice> deviceList = new ArrayList<HomeDevice>();
    private static final String TAG = "MainActivity";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept in a field because initMain looks up the list inside it.
        view = inflater.inflate(R.layout.fragment1, container, false);
        // initMain runs before the view is returned, so a load may already start here; onResume
        // then loads again.
        initMain();
        return view;
    }

    //初始化
    private void initMain() {
        devListView = view.findViewById(R.id.listview_home_devList);
        // This must follow the lookup above, since initLoginStatus hides devListView when logged
        // out and the load callbacks change its visibility.
        initLoginStatus();
        // Created once per view; onResume registers this instance and onDestroyView unregisters
        // the same one.
        pushListener = new DevicePushListener();
        devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight into deviceList, which lines up with the adapter's rows
                // because both use that one list.
                HomeDevice item = deviceList.get(position);
                Map<String, String> params = new HashMap<>();
                params.put("uuid", item.getUuid());
                params.put("name", item.getName());
                params.put("model", item.getModel());

                Bundle bundle = new Bundle(1);
                // The params travel as one JSON string under "extraParams", e.g.
                // {"uuid":"…","name":"…","model":"…"}.
                bundle.putString("extraParams", JSON.toJSONString(params));
                // The route is a fixed prefix plus the model plus ".home", so the page opened
                // depends only on the device's model.
                String url = "p.aliplus.com/" + item.getModel() + ".home";
                ARouter.putExtras(bundle).navigate(getActivity(), url);
            }
        });
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so states are fetched again when the user comes back to this
        // screen.
        initLoginStatus();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MainActivity_Broadcast");
        mReceiver = new LoginStatusBroadcastReceiver();
        // A new receiver is made on each resume and removed in onPause, so at most one is
        // registered at a time.
        BroadCastManager.getInstance().registerReceiver(getActivity(), mReceiver, intentFilter);
        EventDispatcher.getInstance().registerOnPushListener(pushListener, true);
        super.onResume();
    }

    @Override
    public void onPause() {
        BroadCastManager.getInstance().unregisterReceiver(getActivity(), mReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        EventDispatcher.getInstance().unregisterOnPushListener(pushListener);
        super.onDestroyView();
    }

    private void initLoginStatus() {
        // When logged out, the list is hidden and nothing is fetched; it only shows again after a
        // later load gets data.
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            loadListView();
        } else {
            devListView.setVisibility(View.GONE);
        }
    }

    //加载设备列表
    private void loadListView() {

        TransitoryRequest request = new TransitoryRequest();
        // Asks for the devices bound to the current user; the request carries no params.
        request.setMethod("mtop.openalink.app.core.devices.getbyuser");

        ALinkBusinessEx business = new ALinkBusinessEx();
        business.request(request, new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                MTopResponse topResponse = (MTopResponse) response.getOriginResponseObject();
                MTopResponseData topResponseData = topResponse.data;
                // Only a response whose code is "1000" changes the list; any other code leaves it
                // as it was.
                if ("1000".equalsIgnoreCase(topResponseData.code)) {
                    Log.e("data11111:", (topResponseData.data == null) + "");
                    // Null data hides the list, while the old entries stay in deviceList.
                    if (topResponseData.data == null) {

                        devListView.setVisibility(View.GONE);
                    } else {
                        devListView.setVisibility(View.VISIBLE);
                        try {
                            // Parsed into a new list first, so a parse failure keeps the rows shown.
                            List<HomeDevice> devices = new ArrayList<HomeDevice>();
                            // The data is turned into text and parsed again as a JSON array; each
                            // element must have uuid, model, thumbnail and onlineState, or
                            // getString throws and the catch below drops the whole load.
                            JSONArray jsonArray = new JSONArray(topResponseData.data.toString());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A device with an empty nickName has no name (null).
                                String name = null;
                                HomeDevice device = new HomeDevice();
                                JSONObject json = jsonArray.getJSONObject(i);
                                String uuid = json.getString("uuid");
                                String model = json.getString("model");
                                // A non-empty nickName wins, and a missing nickName falls back to
                                // displayName.
                                if (json.has("nickName")) {
                                    if (!json.getString("nickName").equals("")) {
                                        name = json.getString("nickName");
                                    }
                                } else {
                                    name = json.getString("displayName");
                                }
                                String logo = json.getString("thumbnail");
                                Log.e("tag", "logo:" + logo);
                                String strStatus = json.getString("onlineState");
                                // onlineState holds JSON object text whose "value" field is read,
                                // e.g. {"value":"on"} gives "on".
                                String status = new JSONObject(strStatus).getString("value");
                                Log.e("tag", "onlineState:" + status);
                                // Only "on" and "off" are mapped to display labels; any other
                                // value is stored unchanged and shown as it is.
                                switch (status) {
                                    case "on":
                                        status = "设备在线";
                                        break;
                                    case "off":
                                        status = "设备离线";
                                        break;
                                    default:
                                        break;
                                }
                                device.setUuid(uuid);
                                device.setModel(model);
                                device.setName(name);
                                device.setLogo(logo);

                                device.setState(status);

                                devices.add(device);
                            }
                            // The list is cleared and refilled only after every element has
                            // parsed, so a failure midway leaves the previous rows.
                            deviceList.clear();
                            deviceList.addAll(devices);
                            // A new adapter is built on every load rather than notifying the
                            // existing one; the list's own context stays set after the screen is
                            // gone, unlike getActivity().
                            devListAdapter = new HomeListViewAdapter(deviceList, devListView.getContext());
                            devListView.setAdapter(devListAdapter);

                        } catch (Exception e) {
                            // An exception from parsing or from building the adapter is logged,
                            // and deviceList keeps its previous contents.
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                Log.e(TAG, error.getCode() + "");
                // The code is compared as text, so it matches 4001 whether getCode returns a
                // number or a string.
                if (("" + error.getCode()).equals("4001")) {
                    //token过期需要重新登录
                    AlinkLoginBusiness.getInstance().refreshSession(getActivity(), 1, new IAlinkLoginCallback() {
                        @Override
                        public void onSuccess() {
                            AlinkLoginBusiness.getInstance().logout(getActivity(), new IAlinkLoginCallback() {
                                @Override
                                public void onSuccess() {
                                    // The list is hidden between logout and the new login, so rows
                                    // are not shown while signed out.
                                    devListView.setVisibility(View.GONE);
                                    AlinkLoginBusiness.getInstance().login(getActivity(), new IAlinkLoginCallback() {
                                        @Override
                                        public void onSuccess() {
                                            loadListView();
                                        }

                                        @Override
                                        public void onFailure(int code, String errMsg) {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String errMsg) {
                                    // Only a logout failure is reported to the user, with the
                                    // SDK's message appended.
                                    Toast.makeText(getActivity(), "账号登出失败," + errMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String errMsg) {

                        }
                    });

                }
            }
        });
    }

    /**
     * Any broadcast with the "MainActivity_Broadcast" action hides the list; it shows again only
     * when a later load gets data.
     */
    class LoginStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //收到广播
            devListView.setVisibility(View.GONE);
        }
    }

    //push监听
    private class DevicePushListener implements IOnPushListener {
        @Override
        public void onCommand(String json) {
            // The payload is parsed twice, once for method and once for params, and both must be
            // present for anything to happen.
            String method = com.alibaba.fastjson.JSONObject.parseObject(json).getString("method");
            com.alibaba.fastjson.JSONObject params = com.alibaba.fastjson.JSONObject.parseObject(json).getJSONObject("params");
            if (params != null && method != null && method.equals("open.deviceBindRelChange")) {
                String relChange = params.getString("relation");
                // Only an "UNBIND" relation change reloads; other relation values and other
                // methods are ignored.
                if (!TextUtils.isEmpty(relChange) && relChange.equals("UNBIND")) {
                    loadListView();
                }
            }
        }

        @Override
        public boolean filter(String method) {
            // Accepts every method, so onCommand receives all pushes and does its own filtering.
            return true;
        }
    }
}
