// Stand-in for React Native (runs no JS): the Context of one instance. It holds the catalyst
// instance, the current host activity, and the listeners for host lifecycle and activity results.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile CatalystInstance catalystInstance;
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Takes null or a second instance; React Native throws on either.
     */
    public void initializeWithInstance(CatalystInstance catalystInstance) {
        this.catalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return catalystInstance;
    }

    public boolean hasActiveCatalystInstance() {
        CatalystInstance instance = catalystInstance;
        return instance != null && !instance.isDestroyed();
    }

    /**
     * With no instance this throws NullPointerException; React Native throws a RuntimeException
     * naming the missing instance.
     */
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return catalystInstance.getNativeModule(nativeModuleInterface);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    // The activity of the last onHostResume, until onHostDestroy.
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Runs on any thread; React Native asserts the UI thread and keeps the activity weakly.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    // Destroys the catalyst instance; the context is no longer active afterwards.
    public void destroy() {
        CatalystInstance instance = catalystInstance;
        if (instance != null) {
            instance.destroy();
        }
    }
}
