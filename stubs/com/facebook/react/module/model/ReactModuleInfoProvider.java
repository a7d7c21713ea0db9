// Stand-in for React Native (runs no JS): describes the modules of a package. Callers only pass
// it around; the stand-in takes modules from LazyReactPackage.getNativeModules.
package com.facebook.react.module.model;

public interface ReactModuleInfoProvider {
}
