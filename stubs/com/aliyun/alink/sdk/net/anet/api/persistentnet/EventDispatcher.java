// Stand-in for the alink cloud client's push channel: keeps the push listeners; the host side
// hands it a push JSON ({"method":..,"params":..}) with dispatch(), as the cloud would send it.
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventDispatcher {

    private static final EventDispatcher instance = new EventDispatcher();

    /**
     * Listener -> whether it wants its pushes on the main thread. A listener registered again
     * keeps one entry.
     */
    private final Map<IOnPushListener, Boolean> listeners = new LinkedHashMap<IOnPushListener, Boolean>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public synchronized void registerOnPushListener(IOnPushListener listener, boolean onMainThread) {
        listeners.put(listener, onMainThread);
    }

    public synchronized void unregisterOnPushListener(IOnPushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Host side: delivers one push. Each listener whose filter(method) accepts it gets
     * onCommand(json), posted to the main looper when it asked for the main thread, otherwise
     * on the calling thread.
     */
    public void dispatch(final String pushJson) {
        String method = JSONObject.parseObject(pushJson).getString("method");
        Map<IOnPushListener, Boolean> targets;
        synchronized (this) {
            targets = new LinkedHashMap<IOnPushListener, Boolean>(listeners);
        }
        for (Map.Entry<IOnPushListener, Boolean> entry : targets.entrySet()) {
            final IOnPushListener listener = entry.getKey();
            if (!listener.filter(method)) {
                continue;
            }
            if (entry.getValue()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCommand(pushJson);
                    }
                });
            } else {
                listener.onCommand(pushJson);
            }
        }
    }
}
