/*
 * Bridges an MTop route-config request to SingleRouteConfigHelper and logs both outcomes under the
 * testhelp tag.
 */
package com.aliyun.alink.open;

import android.util.Log;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopBusiness;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.page.pageroutor.SingleRouteConfigHelper;

/**
 * Passes a route config response to the helper; a failure only goes to the helper's listener, if
 * one is set.
 */
public class RouteHelperListener implements MTopBusiness.IListener {
    final SingleRouteConfigHelper helper;

    public RouteHelperListener(SingleRouteConfigHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onSuccess(IMTopRequest request, MTopResponse response) {
        Log.i("testhelp", "bonetest s a" + response.data);
        this.helper.onConfigResponse(response);
    }

    @Override
    public void onFailed(IMTopRequest request, MTopResponse response) {
        // A null response is logged as the text null.
        Log.i("testhelp", "bonetest f a" + (response != null ? response.data : null));
        if (this.helper.getListener() != null) {
            // Concatenating with "" turns data of any type, or a null response, into a String.
            // With no listener registered, the failure is only logged.
            this.helper.getListener().onFail("" + (response != null ? response.data : null));
        }
    }

    @Override
    public boolean needUISafety() {
        return true;
    }
}
