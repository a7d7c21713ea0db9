/*
 * Supplies the performance-tracker native module through the Provider interface; get() delegates
 * to createModule, which builds the module from the stored React application context.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.NoneDevPackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance.PerformanceTrackerModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import javax.inject.Provider;

public class PerformanceTrackerModuleProvider implements Provider {
    final NoneDevPackage noneDevPackage;
    final ReactApplicationContext reactContext;

    public PerformanceTrackerModuleProvider(NoneDevPackage noneDevPackage,
            ReactApplicationContext reactContext) {
        this.noneDevPackage = noneDevPackage;
        this.reactContext = reactContext;
    }

    @Override
    public Object get() {
        return this.createModule();
    }

    /**
     * A fresh PerformanceTrackerModule is created on every call, so repeated get() calls return
     * distinct instances.
     */
    public NativeModule createModule() {
        return new PerformanceTrackerModule(reactContext);
    }
}
