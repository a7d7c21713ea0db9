// Stand-in for React Native (runs no JS): makes the plain-collection maps and arrays, and
// converts Bundles and Java call arguments into them.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /**
     * Each Bundle entry becomes a map entry: numbers become doubles, nested Bundles become maps,
     * arrays and Lists become arrays. Any other value type is refused.
     */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            map.put(key, fromJavaValue(bundle.get(key)));
        }
        return map;
    }

    /**
     * The arguments of a call into JS, in order; each is converted as fromBundle converts values.
     */
    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object arg : args) {
            // Bundles, Lists and arrays are converted here; React Native's fromJavaArgs throws on
            // them.
            array.push(fromJavaValue(arg));
        }
        return array;
    }

    static Object fromJavaValue(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String
                || value instanceof ReadableMap || value instanceof ReadableArray) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        if (value instanceof List) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (List<?>) value) {
                array.push(fromJavaValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            WritableNativeArray array = new WritableNativeArray();
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.push(fromJavaValue(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        throw new IllegalArgumentException("Cannot convert value of type " + value.getClass().getName());
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }
}
