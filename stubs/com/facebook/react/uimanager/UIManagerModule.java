// Stand-in for React Native (runs no JS): the core module that would apply JS view updates. No
// JS runs, so there are none; it only keeps the debug listener it is given.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.debug.NotThreadSafeViewHierarchyUpdateDebugListener;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private NotThreadSafeViewHierarchyUpdateDebugListener viewHierarchyUpdateDebugListener;

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void setViewHierarchyUpdateDebugListener(NotThreadSafeViewHierarchyUpdateDebugListener listener) {
        // Only kept; React Native's forwards it to view updates.
        viewHierarchyUpdateDebugListener = listener;
    }
}
