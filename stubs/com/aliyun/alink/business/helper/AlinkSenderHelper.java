// Stand-in for the alink client SDK's shared sender: answers like ALinkBusinessEx.
package com.aliyun.alink.business.helper;

import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

/**
 * Sends each request through a new ALinkBusinessEx, one per call.
 */
public class AlinkSenderHelper {

    private static final AlinkSenderHelper instance = new AlinkSenderHelper();

    public static AlinkSenderHelper getInstance() {
        return instance;
    }

    public void asyncSend(TransitoryRequest request, ALinkBusinessEx.IListener listener) {
        new ALinkBusinessEx().request(request, listener);
    }
}
