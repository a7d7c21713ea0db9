// Stand-in for React Native (runs no JS): a package whose native modules are made lazily, each
// by the provider of its ModuleSpec.
package com.facebook.react;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.List;

public abstract class LazyReactPackage {

    /**
     * The stand-in reads a package's modules from getNativeModules and never from its module
     * info, so the provider carries nothing.
     */
    public static ReactModuleInfoProvider getReactModuleInfoProviderViaReflection(LazyReactPackage lazyReactPackage) {
        return new ReactModuleInfoProvider() {
        };
    }

    public abstract List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext);

    public abstract List<Class<? extends JavaScriptModule>> createJSModules();

    public abstract List<ModuleSpec> getViewManagers(ReactApplicationContext reactContext);

    public abstract ReactModuleInfoProvider getReactModuleInfoProvider();
}
