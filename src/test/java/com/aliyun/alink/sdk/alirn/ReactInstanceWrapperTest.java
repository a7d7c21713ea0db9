/*
 * Tests appendQueryParams, which turns two JSON strings into query parameters on a bundle URL, and
 * ReactJsonConverter's conversions in both directions between org.json values and React bridge
 * maps and arrays.
 */
package com.aliyun.alink.sdk.alirn;

import static com.aliyun.alink.sdk.alirn.ReactInstanceWrapper.appendQueryParams;
import static org.junit.Assert.*;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReactInstanceWrapperTest {

    @Test
    public void appendQueryParamsAddsSortedParamsThenExtDataAndSkipsEmptyOrInvalidJson() {
        // Worked: params keys are sorted (b then a becomes a=1&b=x) and come before extData's
        // keys. "?" or "&" depends on whether the URL already has a query. "{}" adds nothing,
        // extData that is not JSON is skipped, and empty params with null extData leave the URL
        // unchanged.
        assertEquals("a.js?x=1&y=2", appendQueryParams("a.js", "{\"x\":1}", "{\"y\":2}"));
        assertEquals("a.js?v=0&a=1&b=x", appendQueryParams("a.js?v=0", "{\"b\":\"x\",\"a\":1}", null));
        assertEquals("a.js?y=2", appendQueryParams("a.js", "{}", "{\"y\":2}"));
        assertEquals("a.js?x=1", appendQueryParams("a.js", "{\"x\":1}", "not json"));
        assertEquals("a.js", appendQueryParams("a.js", "", null));
    }

    @Test
    public void jsonAndReactValuesConvertBothWays() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"t\":true,\"i\":3,\"l\":5000000000,\"d\":1.5,\"n\":null,"
                + "\"m\":{\"a\":[1,\"two\",null,false,{\"k\":\"v\"},[2.5]]}}");
        WritableMap map = ReactJsonConverter.toWritableMap(json);
        // A key with a null value is dropped from the map, but a null inside an array survives as
        // a null entry.
        assertFalse("null values are left out", map.hasKey("n"));
        JSONObject back = ReactJsonConverter.toJsonObject(map);
        assertEquals("x", back.getString("s"));
        assertTrue(back.getBoolean("t"));
        // Numbers come back as doubles: 3 reads as 3.0 and 5000000000 as 5e9.
        assertEquals(3.0, back.getDouble("i"), 0);
        assertEquals(5e9, back.getDouble("l"), 0);
        assertEquals(1.5, back.getDouble("d"), 0);
        JSONArray array = back.getJSONObject("m").getJSONArray("a");
        assertEquals(6, array.length());
        assertEquals(1.0, array.getDouble(0), 0);
        assertEquals("two", array.getString(1));
        assertTrue(array.isNull(2));
        assertFalse(array.getBoolean(3));
        assertEquals("v", array.getJSONObject(4).getString("k"));
        assertEquals(2.5, array.getJSONArray(5).getDouble(0), 0);

        ReadableArray react = map.getMap("m").getArray("a");
        // toObjectArray yields plain Java values, with nested maps and arrays returned as
        // JSONObject and JSONArray.
        Object[] objects = ReactJsonConverter.toObjectArray(react);
        assertEquals(Arrays.asList(1.0, "two", null, false), Arrays.asList(objects).subList(0, 4));
        assertEquals("v", ((JSONObject) objects[4]).getString("k"));
        assertEquals(2.5, ((JSONArray) objects[5]).getDouble(0), 0);
    }
}
