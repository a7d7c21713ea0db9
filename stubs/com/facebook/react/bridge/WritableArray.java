// Stand-in for React Native (runs no JS): a ReadableArray that native code fills.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushMap(WritableMap map);

    void pushArray(WritableArray array);

    void pushNull();
}
