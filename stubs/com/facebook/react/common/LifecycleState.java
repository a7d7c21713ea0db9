// Stand-in for React Native (runs no JS): where the host of an instance is in its lifecycle.
package com.facebook.react.common;

public enum LifecycleState {
    // No host, or the host was destroyed.
    BEFORE_CREATE,
    // A host exists but is not in front.
    BEFORE_RESUME,
    RESUMED
}
