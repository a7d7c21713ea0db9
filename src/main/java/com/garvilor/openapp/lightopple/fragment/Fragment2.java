/*
 * Lists the user's saved modes, each a name with index-aligned lists of device ids and status
 * strings, read from private data stored under the key "mode". On view creation, queryData checks
 * the stored value, and when it is empty, saveData writes four default modes and then reloads.
 * onResume loads the list whenever the user is logged in. The loaded JSON is parsed into HomeMode
 * objects, copied into the shared modeList and shown through a new Fragment2Adapter, and a
 * "MainActivity_Broadcast" broadcast hides the list.
 */
package com.garvilor.openapp.lightopple.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginStatusListener;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.business.mtop.MTopResponseData;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.garvilor.openapp.lightopple.R;
import com.garvilor.openapp.lightopple.adapter.Fragment2Adapter;
import com.garvilor.openapp.lightopple.models.BroadCastManager;
import com.garvilor.openapp.lightopple.models.HomeMode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment2 extends Fragment {
    private ListView modeListView;
    private Fragment2Adapter fragment2Adapter;
    private LoginStatusBroadcastReceiver mReceiver;
    private View view;
    /**
     * Every adapter gets this same instance; it is refilled in place only after a full parse.
     */
    private List<HomeMode> modeList = new ArrayList<>();
    private IAlinkLoginStatusListener loginStatusListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment2, container, false);
        initMain();
        // queryData runs without a login check, before onResume's check, and acts only on a
        // response with code "1000".
        queryData();
        return view;
    }

    //初始化
    private void initMain() {
        modeListView = view.findViewById(R.id.listview_fragment2);
    }

    @Override
    public void onResume() {
        // Loads on every resume when logged in; on first show this fetches the same data that
        // queryData also reads.
        initLoginStatus();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MainActivity_Broadcast");
        mReceiver = new LoginStatusBroadcastReceiver();
        // A new receiver is made on each resume and removed in onPause, so at most one is
        // registered at a time.
        BroadCastManager.getInstance().registerReceiver(getActivity(), mReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        BroadCastManager.getInstance().unregisterReceiver(getActivity(), mReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initLoginStatus() {
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            loadListView();
        } else {
            // When logged out, the list is hidden and nothing is fetched.
            modeListView.setVisibility(View.GONE);
        }
    }

    private void loadListView() {

        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.uc.privatedata.get");
        // The same request as queryData: private data stored under the key "mode".
        request.putParam("dataKey", "mode");
        ALinkBusinessEx business = new ALinkBusinessEx();
        business.request(request, new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                MTopResponse topResponse = (MTopResponse) response.getOriginResponseObject();
                MTopResponseData topResponseData = topResponse.data;
                if ("1000".equalsIgnoreCase(topResponseData.code)) {
                    // The data is converted to a fastjson object whose "dataString" field holds
                    // the modes as JSON text.
                    com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) JSON.toJSON(topResponseData.data);
                    try {
                        Log.e("3333",obj.getString("dataString"));
                        // An empty dataString leaves the list as it is; queryData is what writes
                        // the defaults in that case.
                        if (!obj.getString("dataString").equals("")) {
                            modeListView.setVisibility(View.VISIBLE);
                            // Read into a new list first, so modes that cannot be read keep the
                            // rows shown.
                            List<HomeMode> modes = new ArrayList<>();
                            // Each element needs name, uuidList and statusList, or a JSONException
                            // sends the whole load to the catch below.
                            JSONArray jsonArray = new JSONArray(obj.getString("dataString"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HomeMode homeMode = new HomeMode();
                                org.json.JSONObject json = jsonArray.getJSONObject(i);
                                String name = json.getString("name");
                                // uuidList and statusList are JSON arrays; each mode gets their
                                // items, e.g. ["123","456"].
                                String uuidList = json.getJSONArray("uuidList").toString();
                                String statusList = json.getJSONArray("statusList").toString();
                                homeMode.setName(name);
                                // The org.json arrays are turned back into text and parsed by
                                // fastjson into List<String>, e.g. ["on","off"] gives a two-item
                                // list.
                                homeMode.setUuidList(JSON.parseArray(uuidList, String.class));
                                homeMode.setStatusList(JSON.parseArray(statusList, String.class));
                                modes.add(homeMode);
                            }
                            // The list is cleared and refilled only after every mode has parsed,
                            // so a failure midway leaves the previous rows.
                            modeList.clear();
                            modeList.addAll(modes);
                            // A new adapter per load; no execute listener is attached, so button
                            // presses reach nothing. The list's own context stays set after the
                            // screen is gone, unlike getActivity().
                            fragment2Adapter = new Fragment2Adapter(modeList, modeListView.getContext());
                            modeListView.setAdapter(fragment2Adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
            }
        });
    }

    /**
     * Any broadcast with the "MainActivity_Broadcast" action hides the mode list until the next
     * load that finds data.
     */
    class LoginStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //收到广播
            modeListView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the same key as loadListView, but only to see whether anything is stored; a stored
     * empty string makes it write the defaults.
     */
    private void queryData() {

        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.uc.privatedata.get");
        request.putParam("dataKey", "mode");
        ALinkBusinessEx business = new ALinkBusinessEx();
        business.request(request, new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                MTopResponse topResponse = (MTopResponse) response.getOriginResponseObject();
                MTopResponseData topResponseData = topResponse.data;
                if ("1000".equalsIgnoreCase(topResponseData.code)) {
                    com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) JSON.toJSON(topResponseData.data);
                    Log.e("3333",obj.getString("dataString"));
                    // Only an exactly empty dataString triggers the defaults, so a stored "[]" is
                    // left alone and loadListView then shows no modes.
                    if (obj.getString("dataString").equals("")) {
                        saveData();
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
            }
        });

    }


    /**
     * Writes four default modes under the key "mode" as one JSON array text; each entry's uuidList
     * and statusList line up by index, e.g. the first default pairs "123" with "on" and "456" with
     * "off".
     */
    private void saveData() {
        TransitoryRequest request = new TransitoryRequest();
        request.setMethod("mtop.openalink.uc.privatedata.save");
        request.putParam("dataKey", "mode");
        com.alibaba.fastjson.JSONArray jsonArray = new com.alibaba.fastjson.JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "回家");
        // The String arrays are serialized as JSON arrays, which is the shape loadListView's
        // getJSONArray reads back.
        jsonObject.put("uuidList", new String[]{"123", "456"});
        jsonObject.put("statusList", new String[]{"on", "off"});
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("name", "离家");
        jsonObject1.put("uuidList", new String[]{"789", "654"});
        jsonObject1.put("statusList", new String[]{"off", "on"});
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("name", "起床");
        jsonObject2.put("uuidList", new String[]{"789", "654"});
        jsonObject2.put("statusList", new String[]{"off", "on"});
        JSONObject jsonObject3 = new JSONObject();
        jsonObject3.put("name", "休息");
        jsonObject3.put("uuidList", new String[]{"789", "654"});
        jsonObject3.put("statusList", new String[]{"off", "on"});
        jsonArray.add(jsonObject);
        jsonArray.add(jsonObject1);
        jsonArray.add(jsonObject2);
        jsonArray.add(jsonObject3);
        // The whole array goes as one string parameter, which is the dataString that both get
        // requests read.
        request.putParam("dataString", jsonArray.toString());
        ALinkBusinessEx business = new ALinkBusinessEx();
        // The list is reloaded once saved, so the defaults show at once.
        business.request(request, new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, TransitoryResponse response) {
                loadListView();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
            }
        });
    }

}
