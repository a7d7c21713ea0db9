// Stand-in for the alink client SDK's request sender: sends a TransitoryRequest to the
// in-process cloud (ALinkCloud) and reports to the listener on the main looper.
package com.aliyun.alink.business.alink;

import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

public class ALinkBusinessEx {

    public interface IListener {
        void onSuccess(TransitoryRequest request, TransitoryResponse response);

        void onFailed(TransitoryRequest request, AError error);
    }

    public void request(final TransitoryRequest request, final IListener listener) {
        ALinkCloud.getInstance().request(request.getMethod(), request.getParams(), new ALinkCloud.Callback() {
            @Override
            public void onSuccess(MTopResponse response) {
                listener.onSuccess(request, new TransitoryResponse(response));
            }

            @Override
            public void onFailed(AError error) {
                listener.onFailed(request, error);
            }
        });
    }
}
