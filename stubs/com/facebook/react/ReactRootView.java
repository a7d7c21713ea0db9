// Stand-in for React Native (runs no JS): the view a React application renders into. Nothing
// renders here; it records the module name and launch options it was started with.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager reactInstanceManager;
    private String jsModuleName;
    private Bundle launchOptions;

    public ReactRootView(Context context) {
        super(context);
    }

    // Records module and options and attaches this view to the manager, which starts building
    // its context if that has not begun yet.
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle launchOptions) {
        // A second start is taken here; React Native throws when the view was already started.
        this.reactInstanceManager = reactInstanceManager;
        this.jsModuleName = moduleName;
        this.launchOptions = launchOptions;
        reactInstanceManager.attachRootView(this);
    }

    // Undoes startReactApplication: detached from the manager, nothing recorded.
    public void unmountReactApplication() {
        if (reactInstanceManager != null) {
            reactInstanceManager.detachRootView(this);
        }
        reactInstanceManager = null;
        jsModuleName = null;
        launchOptions = null;
    }

    public String getJSModuleName() {
        return jsModuleName;
    }

    public Bundle getLaunchOptions() {
        return launchOptions;
    }
}
