// Stand-in for React Native (runs no JS): receives exceptions raised while running the instance.
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {
    void handleException(Exception e);
}
