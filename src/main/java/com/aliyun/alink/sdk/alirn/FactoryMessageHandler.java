/*
 * Main-looper callback that turns the factory's messages into ReadyCallback calls. READY calls
 * onLoaded with the wrapper. ERROR calls onLoadFailed with arg1 as the code and the map's message
 * and exception. An exception thrown by the listener is logged and swallowed, so the looper keeps
 * running.
 */
package com.aliyun.alink.sdk.alirn;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

class FactoryMessageHandler implements Handler.Callback {
    private static final String TAG = "ReactInstanceWrapperFactory";

    final ReactInstanceWrapperFactory factory;

    FactoryMessageHandler(ReactInstanceWrapperFactory factory) {
        this.factory = factory;
    }

    @Override
    public boolean handleMessage(Message msg) {
        RnLog.logDebug(TAG, "handleMessage:" + msg.what);
        if (ReactInstanceWrapperFactory.FACTORY_MESSAGE_READY == msg.what) {
            ReactInstanceWrapper wrapper = (ReactInstanceWrapper) msg.obj;

            try {
                factory.listener.onLoaded(wrapper);
            } catch (Exception e) {
                RnLog.logError(TAG, "exception happen when call reactInstanceReadyListener.onReady");
                e.printStackTrace();
            }

        } else if (ReactInstanceWrapperFactory.FACTORY_MESSAGE_ERROR == msg.what) {
            int code = msg.arg1;
            // The map holds only the keys "message" and "exception", as BuildTask fills them, and
            // either value may be null.
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            String errorMessage = (String) map.get("message");
            Exception exception = (Exception) map.get("exception");
            try {
                factory.listener.onLoadFailed(code, errorMessage, exception);
            } catch (Exception e) {
                RnLog.logError(TAG, "exception happen when call reactInstanceReadyListener.onFailed");
                e.printStackTrace();
            }
        }
        // Returning true marks every message as handled, including unknown what values, so the
        // Handler's own handleMessage is never reached.
        return true;
    }
}
