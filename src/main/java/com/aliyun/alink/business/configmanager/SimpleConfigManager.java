package com.aliyun.alink.business.configmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aliyun.alink.utils.ALog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps remote config groups. Each group's last config is stored in SharedPreferences, so it
 * survives restarts. A group is fetched through its registered request when it is registered and
 * each time the app comes back to the front; a fetched config that is non-empty and differs from
 * the stored one is stored and handed to the group's listener.
 */
public class SimpleConfigManager {
    private static final String TAG = "SimpleConfigManager";
    private static final String PREFS_NAME = "simple_config_manager";

    /**
     * Created once, guarded by the synchronized getInstance.
     */
    private static SimpleConfigManager instance;

    private final SharedPreferences preferences;
    /**
     * LinkedHashMap keeps registration order for onBackToFront. Guarded by its own lock, because
     * registerConfig and onBackToFront may run on different threads.
     */
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    // Requests block (PackageConfigHelper waits up to 5 s for a cloud answer that arrives on the
    // main thread), so they run here, one at a time, never on the main thread.
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface IConfigRequest {
        /**
         * Fetches the group's config; may block. An empty result means nothing was fetched.
         */
        String doRequest();
    }

    public interface IOnConfigChangedListener {
        /**
         * True to be told on the main thread, false to be told on the fetching thread.
         */
        boolean needUIThread();

        void onConfigChanged(String config);
    }

    static class Registration {
        final String group;
        final IConfigRequest request;
        final IOnConfigChangedListener listener;

        Registration(String group, IConfigRequest request, IOnConfigChangedListener listener) {
            this.group = group;
            this.request = request;
            this.listener = listener;
        }
    }

    public static synchronized SimpleConfigManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity; the given
            // context is used if it is null.
            Context app = context.getApplicationContext();
            instance = new SimpleConfigManager(app != null ? app : context);
        }
        return instance;
    }

    private SimpleConfigManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A single thread runs fetches in submission order, one at a time.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG);
                // Daemon, so a pending fetch does not keep the process from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * The group's last stored config, or null when none was ever fetched.
     */
    public String getConfig(String group) {
        // SharedPreferences.apply updates memory at once, so this sees a config just stored by a
        // fetch.
        return preferences.getString(group, null);
    }

    /**
     * Registers (or replaces) the group's request and listener, then fetches the group.
     * The int is given as 3 by the only caller; nothing says what it means, so it is not used.
     */
    public void registerConfig(String group, int type, IConfigRequest request,
                               IOnConfigChangedListener listener) {
        Registration registration = new Registration(group, request, listener);
        synchronized (registrations) {
            // A fetch already queued for the old registration still runs with its old request and
            // listener.
            registrations.put(group, registration);
        }
        fetch(registration);
    }

    /**
     * Fetches every registered group again.
     */
    public void onBackToFront() {
        List<Registration> all;
        synchronized (registrations) {
            // A snapshot, so registerConfig on another thread cannot change the map during the
            // loop.
            all = new ArrayList<>(registrations.values());
        }
        for (Registration registration : all) {
            fetch(registration);
        }
    }

    private void fetch(final Registration registration) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String config = registration.request.doRequest();
                    // An empty or unchanged config stores nothing and calls no listener; fetching
                    // the same config twice notifies once.
                    if (TextUtils.isEmpty(config)
                            || TextUtils.equals(config, getConfig(registration.group))) {
                        return;
                    }
                    // Stored before notifying, so getConfig inside the listener already returns
                    // the new value.
                    preferences.edit().putString(registration.group, config).apply();
                    notifyChanged(registration.listener, config);
                } catch (Exception e) {
                    // Failures in the request, or in a listener run on this thread, are only
                    // logged; later fetches still run.
                    ALog.e(TAG, "fetch " + registration.group + " failed", e);
                }
            }
        });
    }

    private void notifyChanged(final IOnConfigChangedListener listener, final String config) {
        // With false, the listener runs on the fetch thread and holds up the next fetch until it
        // returns.
        if (listener.needUIThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConfigChanged(config);
                }
            });
        } else {
            listener.onConfigChanged(config);
        }
    }
}
