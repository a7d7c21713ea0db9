/*
 * Converts between React Native bridge containers and org.json objects, recursing into nested maps
 * and arrays. toJsonObject and toJsonArray call each other for nested values, and so do
 * toWritableMap and toWritableArray. toObjectArray reuses the JSON side for nested values, so they
 * come out as JSONObject and JSONArray. A null container gives null from the four JSON converters,
 * while toObjectArray gives an empty array.
 */
package com.aliyun.alink.sdk.alirn;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * React 数据结构与 Json 之间的转化
 */
public class ReactJsonConverter {
    /**
     * Converts react style map into json object.
     */
    public static JSONObject toJsonObject(ReadableMap readableMap) throws JSONException {
        if (readableMap == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            // Each key is copied according to its bridge type; a value of type Null falls to
            // default, and its key is left out of the result.
            switch (readableMap.getType(key)) {
                //注意 前三个直接取getXxx
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Number:
                    // Every bridge number arrives as a double, so 3 becomes 3.0 in the JSON.
                    // JSONException comes from put, for instance for a NaN or infinite value.
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Map:
                    jsonObject.put(key, toJsonObject(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, toJsonArray(readableMap.getArray(key)));
                    break;
                default:
                    break;
            }
        }

        return jsonObject;
    }

    /**
     * Converts react style array into json array.
     */
    public static JSONArray toJsonArray(ReadableArray readableArray) throws JSONException {
        if (readableArray == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                // Null entries are kept as null, so the indexes match the source array.
                case Null:
                    jsonArray.put(null);
                    break;
                case Boolean:
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    jsonArray.put(readableArray.getDouble(i));
                    break;
                case String:
                    jsonArray.put(readableArray.getString(i));
                    break;
                case Map:
                    jsonArray.put(toJsonObject(readableArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.put(toJsonArray(readableArray.getArray(i)));
                    break;
                default:
                    break;
            }
        }

        return jsonArray;
    }

    /**
     * Converts react style array into object array. (Objects in Java)
     */
    public static Object[] toObjectArray(ReadableArray readableArray) throws JSONException {
        if (readableArray == null) {
            return new Object[]{};
        }

        List<Object> array = new ArrayList<Object>(readableArray.size());
        for (int i = 0; i < readableArray.size(); i++) {
            // This switch has no default branch, so an element of any other type is skipped and
            // the elements after it move down one index.
            switch (readableArray.getType(i)) {
                case Null:
                    array.add(null);
                    break;
                case Boolean:
                    array.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.add(readableArray.getDouble(i));
                    break;
                case String:
                    array.add(readableArray.getString(i));
                    break;
                case Map:
                    // Nested containers become org.json objects here, not Java maps or lists.
                    array.add(toJsonObject(readableArray.getMap(i)));
                    break;
                case Array:
                    array.add(toJsonArray(readableArray.getArray(i)));
                    break;
            }
        }

        return array.toArray();
    }

    public static WritableMap toWritableMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        WritableMap map = Arguments.createMap();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // get can return JSONObject.NULL, which matches none of the type checks below and is
            // recognised only through isNull.
            final Object value = jsonObject.get(key);
            // String, 小boolean, 小int, long, double, JsonObject, JsonArray
            if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (int) value);
            } else if (value instanceof Long) {
                // A long is stored as a double, so a magnitude above 2^53 loses exactness.
                map.putDouble(key, (long) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (double) value);
            } else if (value instanceof JSONObject) {
                map.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toWritableArray((JSONArray) value));
            } else if (!jsonObject.isNull(key)) {
                RnLog.logError("ConvertUtils", "toWritableMap() does not supported type: " + value.getClass());
            }
        }
        return map;
    }

    public static WritableArray toWritableArray(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }

        WritableArray array = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            final Object value = jsonArray.get(i);
            if (value instanceof String) {
                array.pushString((String) value);
            } else if (value instanceof Boolean) {
                array.pushBoolean((boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((int) value);
            } else if (value instanceof Long) {
                array.pushDouble((long) value);
            } else if (value instanceof Double) {
                array.pushDouble((double) value);
            } else if (value instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) value));
            } else if (jsonArray.isNull(i)) {
                array.pushNull();
            } else {
                RnLog.logError("ConvertUtils", "toWritableArray() does not supported type: " + value.getClass());
            }
        }
        return array;
    }

    /**
     * Converts Bundle into WritableMap.
     */
    public static WritableMap toWritableMapFromBundle(Bundle bundle) {
        // The whole Bundle conversion, including nested values, is left to Arguments.fromBundle.
        WritableMap writableMap = Arguments.fromBundle(bundle);
        return writableMap;
    }
}
