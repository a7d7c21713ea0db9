/*
 * Supplies the key-event native module through the Provider interface: get() returns
 * createModule(), which builds a KeyEventModule on the stored React application context.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.rnpackage.alinkcore.ALinkCorePackage;
import com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.keyevent.KeyEventModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import javax.inject.Provider;

public class KeyEventModuleProvider implements Provider {

    final ALinkCorePackage alinkCorePackage;
    final ReactApplicationContext reactContext;

    public KeyEventModuleProvider(ALinkCorePackage alinkCorePackage,
                                  ReactApplicationContext reactContext) {
        this.alinkCorePackage = alinkCorePackage;
        this.reactContext = reactContext;
    }

    @Override
    public Object get() {
        return this.createModule();
    }

    /**
     * Each call constructs a new module and nothing is cached, so a caller that needs one shared
     * instance must keep the first result.
     */
    public NativeModule createModule() {
        return new KeyEventModule(this.reactContext);
    }
}
