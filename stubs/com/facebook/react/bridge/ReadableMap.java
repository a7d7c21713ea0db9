// Stand-in for React Native (runs no JS): a string-keyed map of JS values.
package com.facebook.react.bridge;

public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();

    boolean hasKey(String name);

    ReadableType getType(String name);

    String getString(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);
}
