// Stand-in for React Native (runs no JS): marker of an interface whose methods are calls into JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
