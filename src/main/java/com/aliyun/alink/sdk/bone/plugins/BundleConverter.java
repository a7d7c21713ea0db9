package com.aliyun.alink.sdk.bone.plugins;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a Bundle (e.g. the extras of an activity result) into JSON.
 */
public class BundleConverter {

    /**
     * Each key with its value: nested Bundles become objects, arrays and collections arrays, other
     * values as JSONObject.wrap gives them (a value it cannot wrap is left out). Null gives null.
     */
    public static JSONObject convert(Bundle bundle) throws JSONException {
        // A null Bundle gives null, not an empty object, so callers must check the result before
        // using it.
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            // JSONObject.put with a null value removes the key, so a key whose value wraps to null
            // does not appear in the result.
            json.put(key, toJson(bundle.get(key)));
        }
        return json;
    }

    static Object toJson(Object value) throws JSONException {
        // A Bundle nested at any depth, even inside a list or an array, becomes a JSONObject
        // rather than whatever wrap would make of it.
        if (value instanceof Bundle) {
            return convert((Bundle) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // java.lang.reflect.Array also reads primitive arrays and boxes each element, so int[] and
        // String[] both become JSONArrays.
        if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
