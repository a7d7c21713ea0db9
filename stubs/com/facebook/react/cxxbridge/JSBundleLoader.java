// Stand-in for React Native (runs no JS): loads a bundle file into a catalyst instance, which
// only records its path.
package com.facebook.react.cxxbridge;

import java.io.File;

public abstract class JSBundleLoader {

    public static JSBundleLoader createFileLoader(final String fileName) {
        return new JSBundleLoader() {
            @Override
            public void loadScript(CatalystInstanceImpl instance) {
                if (!new File(fileName).isFile()) {
                    throw new RuntimeException("Could not load JS bundle: no file at " + fileName);
                }
                instance.loadScriptFromFile(fileName);
            }
        };
    }

    public abstract void loadScript(CatalystInstanceImpl instance);
}
