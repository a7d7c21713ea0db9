/*
 * Registers one native module, PerformanceTrackerModule, through a lazy React Native package,
 * supplying it by a provider instead of building it up front. It adds no JavaScript modules or
 * view managers, and LazyReactPackage reads the module info by reflection.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore;

import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.performance.PerformanceTrackerModule;
import com.aliyun.alink.sdk.alirn.PerformanceTrackerModuleProvider;
import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoneDevPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(final ReactApplicationContext reactContext) {
        // 10 is only the initial capacity; one spec is added.
        List<ModuleSpec> modules = new ArrayList<>(10);
        modules.add(
            new ModuleSpec(PerformanceTrackerModule.class, new PerformanceTrackerModuleProvider(this, reactContext)));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ModuleSpec> getViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }
}
