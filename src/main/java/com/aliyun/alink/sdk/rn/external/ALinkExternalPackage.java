/*
 * Adds a React Native package that contributes nothing: each list of native modules, JS modules
 * and view managers it returns is empty. Registering it leaves the modules the bridge loads
 * unchanged.
 */
package com.aliyun.alink.sdk.rn.external;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Collections;
import java.util.List;

/**
 * The external (business) package BoneKitSDK adds; it brings no modules of its own.
 */
public class ALinkExternalPackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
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
        // The module info comes from the reflection helper of LazyReactPackage, since the package
        // declares no modules itself.
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }
}
