/*
 * Wraps LocalBroadcastManager in one process-wide instance, so callers can send and receive
 * app-local intents without passing a manager around. Each call looks up the manager from the
 * context it is given.
 */
package com.garvilor.openapp.lightopple.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * App-local broadcasts (MainActivity tells the fragments about sign-out). Delivery is posted to
 * the main thread.
 */
public class BroadCastManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final BroadCastManager instance = new BroadCastManager();

    private BroadCastManager() {
    }

    public static BroadCastManager getInstance() {
        return instance;
    }

    /**
     * A receiver must later be removed with the same object through unregisterReceiver, or it
     * stays registered.
     */
    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
