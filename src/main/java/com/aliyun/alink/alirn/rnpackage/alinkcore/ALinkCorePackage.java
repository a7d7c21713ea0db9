/*
 * Adds the alink core modules to a React instance without creating them up front. Each ModuleSpec
 * pairs a module class with a provider that gets this package and the React context, and the
 * runtime asks the provider when it needs the module. RNContainer adds this package to the
 * instances it starts itself, and it looks up BoneBridge and HotLoaderModule in the React context
 * to emit bone events and hot-load page bundles.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore;

import com.aliyun.alink.alirn.rnpackage.alinkcore.javascriptmodules.bone.BoneBootStrap;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.bone.BoneBridge;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader.HotLoaderModule;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.keyevent.KeyEventModule;
import com.aliyun.alink.sdk.alirn.BoneBridgeProvider;
import com.aliyun.alink.sdk.alirn.HotLoaderProvider;
import com.aliyun.alink.sdk.alirn.KeyEventModuleProvider;
import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The alink core package: the bone bridge, the hot loader and the key event native modules, and
 * the BoneBootStrap JS module.
 */
public class ALinkCorePackage extends LazyReactPackage {

    @Override
    public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
        // The capacity matches the three specs added below.
        List<ModuleSpec> modules = new ArrayList<>(3);
        // The providers receive this package and the context; which module each one builds is
        // fixed by the class in its spec.
        modules.add(new ModuleSpec(BoneBridge.class, new BoneBridgeProvider(this, reactContext)));
        modules.add(new ModuleSpec(HotLoaderModule.class, new HotLoaderProvider(this, reactContext)));
        modules.add(new ModuleSpec(KeyEventModule.class, new KeyEventModuleProvider(this, reactContext)));
        return modules;
    }

    /**
     * Registering BoneBootStrap lets native code get a proxy for it and call its emit method in
     * JS.
     */
    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        List<Class<? extends JavaScriptModule>> modules = new ArrayList<>(1);
        modules.add(BoneBootStrap.class);
        return modules;
    }

    /**
     * The package adds modules only, so it offers no view managers.
     */
    @Override
    public List<ModuleSpec> getViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Module info is looked up by reflection on this package rather than listed here.
        return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
    }
}
