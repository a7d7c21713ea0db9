/*
 * Collects business packages and merges them into one. getBizPackage copies the list into a
 * BizPackage whose three getters concatenate the lists of every held package, in the order the
 * packages were added. Because of the copy, a package added later reaches only packages built by
 * later getBizPackage calls; RNContainer calls it each time it builds its own instance. Adding the
 * same package twice keeps both entries.
 */
package com.aliyun.alink.alirn.rnpackage.biz;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the extra packages a business adds; every React instance gets all of them through the
 * one package getBizPackage returns.
 */
public class BizPackageHolder {
    final List<LazyReactPackage> packages = new ArrayList<>();

    public void addPackage(LazyReactPackage reactPackage) {
        // Skipping null keeps the BizPackage loops from calling methods on a null package.
        if (reactPackage != null) {
            packages.add(reactPackage);
        }
    }

    /**
     * One package holding the modules of every package added so far.
     */
    public LazyReactPackage getBizPackage() {
        // The copy fixes this BizPackage's contents, so later additions to the holder don't change
        // it.
        return new BizPackage(new ArrayList<>(packages));
    }

    static class BizPackage extends LazyReactPackage {
        final List<LazyReactPackage> packages;

        BizPackage(List<LazyReactPackage> packages) {
            this.packages = packages;
        }

        @Override
        public List<ModuleSpec> getNativeModules(ReactApplicationContext reactContext) {
            List<ModuleSpec> modules = new ArrayList<>();
            // With package A giving two native modules and B one, the result holds three specs,
            // A's two first.
            for (LazyReactPackage p : packages) {
                modules.addAll(p.getNativeModules(reactContext));
            }
            return modules;
        }

        @Override
        public List<Class<? extends JavaScriptModule>> createJSModules() {
            List<Class<? extends JavaScriptModule>> modules = new ArrayList<>();
            for (LazyReactPackage p : packages) {
                modules.addAll(p.createJSModules());
            }
            return modules;
        }

        @Override
        public List<ModuleSpec> getViewManagers(ReactApplicationContext reactContext) {
            List<ModuleSpec> managers = new ArrayList<>();
            for (LazyReactPackage p : packages) {
                managers.addAll(p.getViewManagers(reactContext));
            }
            return managers;
        }

        @Override
        public ReactModuleInfoProvider getReactModuleInfoProvider() {
            // Reflection runs on the BizPackage itself, not on each held package.
            return LazyReactPackage.getReactModuleInfoProviderViaReflection(this);
        }
    }
}
