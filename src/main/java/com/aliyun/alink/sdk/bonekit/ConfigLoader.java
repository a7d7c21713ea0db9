package com.aliyun.alink.sdk.bonekit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells an {@link AppVisibilityListener} when the app comes to the front, from the activities of
 * the application starting and stopping: the first started activity is entering the front; after
 * every activity has stopped (the app is in the background), the next start is back to front.
 */
public class ConfigLoader {

    public interface AppVisibilityListener {
        void onEnterFront();

        void onBackToFront();
    }

    /**
     * There is no unregister, so the callbacks stay for the life of the application; each call
     * adds another set for its listener.
     */
    public void load(Application application, final AppVisibilityListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Number of started (visible) activities; all callbacks run on the main thread.
            int started;
            // Stays false until the first start, so the app's first appearance is told apart from
            // each later return.
            boolean enteredFront;

            @Override
            public void onActivityStarted(Activity activity) {
                started++;
                // Only the step from 0 to 1 notifies; a second activity starting over a visible
                // one is not a return to the front.
                if (started == 1) {
                    if (!enteredFront) {
                        enteredFront = true;
                        listener.onEnterFront();
                    } else {
                        listener.onBackToFront();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Keeps the count from going below zero when a stop comes for an activity whose
                // start was never seen, such as one started before load.
                if (started > 0) {
                    started--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
