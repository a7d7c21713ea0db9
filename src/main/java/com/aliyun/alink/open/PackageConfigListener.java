/*
 * Completes a SimpleFuture with the result of a package config request. On success the response
 * and the future go to the config request to handle. On failure the future is set to the empty
 * string, so a caller waiting on it still gets a value.
 */
package com.aliyun.alink.open;

import android.util.Log;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.utils.PackageConfigHelper;
import com.aliyun.alink.utils.SimpleFuture;

public class PackageConfigListener implements MTopBusiness.IListener {
    final PackageConfigHelper.RouterConfigRequest configRequest;
    final SimpleFuture<String> future;

    public PackageConfigListener(PackageConfigHelper.RouterConfigRequest configRequest, SimpleFuture<String> future) {
        this.configRequest = configRequest;
        this.future = future;
    }

    @Override
    public void onSuccess(IMTopRequest request, MTopResponse response) {
        // The success path reads response.data directly, so it relies on a non-null response.
        Log.i("testhelp", "bonetest s all" + response.data);
        this.configRequest.onResponse(response, this.future);
    }

    @Override
    public void onFailed(IMTopRequest request, MTopResponse response) {
        // The failure response may be null, as in the route listener.
        Log.i("testhelp", "bonetest f all" + (response != null ? response.data : null));
        // The empty string is this listener's failure value for the future.
        this.future.set("");
    }

    @Override
    public boolean needUISafety() {
        return true;
    }
}
