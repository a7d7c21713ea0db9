// Stand-in for the alink MTop client: sends one typed request to the in-process cloud
// (ALinkCloud) and reports to the listener on the main looper.
package com.aliyun.alink.business.mtop;

import com.aliyun.alink.business.alink.ALinkCloud;
import com.aliyun.alink.sdk.net.anet.api.AError;

public class MTopBusiness {

    public interface IListener {
        void onSuccess(IMTopRequest request, MTopResponse response);

        void onFailed(IMTopRequest request, MTopResponse response);

        boolean needUISafety();
    }

    private final IListener listener;

    public MTopBusiness(IListener listener) {
        this.listener = listener;
    }

    /**
     * extra is not used by this stand-in (callers pass null). A failure reaches onFailed as a
     * response whose data.code is the error code, e.g. "4001".
     */
    public void request(final IMTopRequest request, Object extra) {
        ALinkCloud.getInstance().request(request.getApiName(), request.getParams(), new ALinkCloud.Callback() {
            @Override
            public void onSuccess(MTopResponse response) {
                listener.onSuccess(request, response);
            }

            @Override
            public void onFailed(AError error) {
                listener.onFailed(request, new MTopResponse(new MTopResponseData(String.valueOf(error.getCode()), null)));
            }
        });
    }
}
