// Stand-in for React Native (runs no JS): a JS callback; the side that plays JS implements it.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
