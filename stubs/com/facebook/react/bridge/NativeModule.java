// Stand-in for React Native (runs no JS): a native module, known to JS by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    // Called once the catalyst instance exists, before any JS call reaches the module.
    void initialize();

    // Called when the catalyst instance is destroyed.
    void onCatalystInstanceDestroy();
}
