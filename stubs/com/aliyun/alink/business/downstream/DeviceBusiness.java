// Stand-in for the alink client SDK's device watcher: keeps the watch list and, while watching,
// passes the cloud's pushes (EventDispatcher) on to its downstream listener.
package com.aliyun.alink.business.downstream;

import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.IOnPushListener;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceBusiness {

    private final Set<String> watched = new LinkedHashSet<String>();
    private volatile IOnPushListener downstreamListener;
    private boolean onMainThread;
    private volatile boolean watching;

    /**
     * What this object registers with EventDispatcher while watching.
     */
    private final IOnPushListener relay = new IOnPushListener() {
        @Override
        public void onCommand(String json) {
            IOnPushListener listener = downstreamListener;
            if (watching && listener != null) {
                listener.onCommand(json);
            }
        }

        @Override
        public boolean filter(String method) {
            IOnPushListener listener = downstreamListener;
            return watching && listener != null && listener.filter(method);
        }
    };

    public synchronized void watch(List<String> uuids) {
        watched.addAll(uuids);
    }

    public synchronized void unwatch(List<String> uuids) {
        watched.removeAll(uuids);
    }

    public synchronized void unwatchAll() {
        watched.clear();
    }

    public synchronized boolean isWatched(String uuid) {
        return watched.contains(uuid);
    }

    /**
     * onMainThread: pushes reach the listener posted to the main looper, else on the thread that
     * delivers them.
     */
    public void setDownstreamListener(IOnPushListener listener, boolean onMainThread) {
        this.downstreamListener = listener;
        this.onMainThread = onMainThread;
        if (watching) {
            EventDispatcher.getInstance().registerOnPushListener(relay, onMainThread);
        }
    }

    /**
     * type: the kind of watch (callers pass 1); this stand-in has one kind.
     */
    public void startWatching(int type) {
        watching = true;
        EventDispatcher.getInstance().registerOnPushListener(relay, onMainThread);
    }

    public void stopWatching(int type) {
        watching = false;
        EventDispatcher.getInstance().unregisterOnPushListener(relay);
    }

    public void destroy() {
        stopWatching(1);
        downstreamListener = null;
        unwatchAll();
    }
}
