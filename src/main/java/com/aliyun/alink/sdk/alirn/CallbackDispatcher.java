/*
 * Posts bundle-load notices to a Handler on the main Looper, so LoadCallback methods run on the UI
 * thread whichever thread calls dispatch. Notices posted through this one handler run in the order
 * they were posted.
 */
package com.aliyun.alink.sdk.alirn;

import android.os.Handler;
import android.os.Looper;

public class CallbackDispatcher {
    Handler handler = new Handler(Looper.getMainLooper());

    public void dispatchLoadStart(LoadCallback callback, String uriOrBundle) {

        handler.post(new LoadStartNotifier(this, callback, uriOrBundle));
    }

    public void dispatchLoadCompleted(LoadCallback callback, String uriOrBundle, String errCode, Exception err) {

        handler.post(new LoadCompletedNotifier(this, callback, uriOrBundle, errCode, err));
    }
}
