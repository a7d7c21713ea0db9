package com.aliyun.alink.page.rn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.aliyun.alink.alirn.RNContainer;
import com.aliyun.alink.open.ActivityBackHandler;
import com.aliyun.alink.open.LoadingStatusListener;
import com.aliyun.alink.open.R;
import com.aliyun.alink.open.RNExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page for the router's RN intents (action com.aliyun.alink.action.navigation). Their data is
 * a React URL such as "reacts_<appKey>://host/path/index.android.js?a=1": "reacts..." stands for
 * https and "react..." for http. The page shows the bundle at that http(s) URL, with the query
 * parameters as page parameters and the "extraParams" extra (a JSON object) as initial props.
 */
public class RNActivity extends Activity {

    public ProgressBar progressBar;
    RNContainer container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after setContentView, so the lookups must follow it.
        setContentView(R.layout.activity_rn);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_rn);
        container = (RNContainer) findViewById(R.id.rncontainer_rn);
        // These handlers are attached before load is called below.
        container.backBtnHandler = new ActivityBackHandler(this);
        container.setOnLoadingStatusChangedListener(new LoadingStatusListener(this));
        container.setNativeExceptionHandler(new RNExceptionHandler(this));

        Uri data = getIntent().getData();
        // No data, or a scheme other than react/reacts, leaves nothing to show, so the page
        // closes.
        String bundleUrl = data == null ? null : toBundleUrl(data.toString());
        if (bundleUrl == null) {
            finish();
            // finish() does not end onCreate, so without this return load would run with a null
            // URL.
            return;
        }
        // A missing "extraParams" extra is passed on as null.
        container.load(bundleUrl, toParamsJson(data), getIntent().getStringExtra("extraParams"));
    }

    /**
     * "react[_key]://x/y.js?q" gives "http://x/y.js", "reacts[_key]://x/y.js?q" gives
     * "https://x/y.js"; anything else gives null.
     */
    static String toBundleUrl(String reactUrl) {
        // index <= 0 rejects text without "://" and an empty scheme such as "://h/a.js".
        int index = reactUrl.indexOf("://");
        if (index <= 0) {
            return null;
        }
        String scheme = reactUrl.substring(0, index);
        String protocol;
        if (scheme.equals("reacts") || scheme.startsWith("reacts_")) {
            protocol = "https";
        } else if (scheme.equals("react") || scheme.startsWith("react_")) {
            protocol = "http";
        } else {
            return null;
        }
        String rest = reactUrl.substring(index + 3);
        // Everything from '?' on is dropped, including any fragment after it. A '#' with no '?'
        // stays in the bundle URL.
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        return protocol + "://" + rest;
    }

    /**
     * The query parameters as a JSON object of strings, or null when there are none.
     */
    static String toParamsJson(Uri data) {
        // isOpaque is checked first because getQueryParameterNames throws
        // UnsupportedOperationException on an opaque Uri.
        if (data.isOpaque() || data.getQueryParameterNames().isEmpty()) {
            return null;
        }
        JSONObject params = new JSONObject();
        try {
            for (String name : data.getQueryParameterNames()) {
                // Empty names are skipped. getQueryParameter returns the first decoded value, so a
                // repeated name keeps only its first value.
                if (!TextUtils.isEmpty(name)) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        container.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        container.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        container.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // the page may take it; otherwise ActivityBackHandler finishes this activity
        container.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        container.onActivityResult(requestCode, resultCode, data);
    }
}
