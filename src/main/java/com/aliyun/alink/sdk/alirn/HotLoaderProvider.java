/*
 * Supplies HotLoaderModule native modules through the javax.inject Provider interface. get
 * delegates to createModule, which builds a new HotLoaderModule on the stored React application
 * context. Each call returns a fresh instance, and nothing is cached here.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.ALinkCorePackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.hotloader.HotLoaderModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import javax.inject.Provider;

public class HotLoaderProvider implements Provider {
    final ALinkCorePackage alinkCorePackage;
    final ReactApplicationContext context;

    public HotLoaderProvider(final ALinkCorePackage alinkCorePackage, final ReactApplicationContext context) {
        this.alinkCorePackage = alinkCorePackage;
        this.context = context;
    }

    @Override
    public Object get() {
        return createModule();
    }

    public NativeModule createModule() {
        return new HotLoaderModule(context);
    }
}
