/*
 * Exposes a native module to JS under MODULE_NAME; the base class keeps the React context passed
 * to the constructor.
 */
package com.aliyun.alink.alirn.rnpackage.alinkcore.nativemodules.keyevent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Native module "KeyEvent"; it exports no methods.
 */
public class KeyEventModule extends ReactContextBaseJavaModule {

    public static final String MODULE_NAME = "KeyEvent";

    public KeyEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds this module by the name returned here.
        return MODULE_NAME;
    }
}
