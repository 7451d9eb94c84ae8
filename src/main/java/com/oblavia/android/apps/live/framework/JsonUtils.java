/*
 * Null-tolerant wrappers over org.json reads and writes, so callers never handle JSONException.
 * The getters return the caller's default, or null for arrays, objects and strings, in three
 * cases: the container is null, the key is empty, or org.json throws because the key or index is
 * missing or the value has the wrong type. The setters do nothing in the same cases. The String,
 * JSONArray and JSONObject setters also skip a null value.
 */
package com.oblavia.android.apps.live.framework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * A value of another kind, such as a string or an object, also yields null.
     */
    public static JSONArray getJsonArray(JSONObject obj, String key) {
        if (obj == null || Utility.isEmpty(key)) {
            return null;
        }

        try {
            return obj.getJSONArray(key);
        } catch (JSONException e) {

        }

        return null;
    }

    public static boolean getBoolean(JSONObject obj, String key, boolean defaultVal) {
        if (obj == null || Utility.isEmpty(key)) {
            return defaultVal;
        }

        try {
            // org.json accepts a boolean or the strings "true"/"false" in any case; a value such
            // as 1 or "yes" falls back to defaultVal.
            return obj.getBoolean(key);
        } catch (JSONException e) {

        }

        return defaultVal;
    }

    public static double getDouble(JSONObject obj, String key, double defaultVal) {
        if (obj == null || Utility.isEmpty(key)) {
            return defaultVal;
        }

        try {
            // A numeric string such as "2.5" is coerced by org.json to 2.5; non-numeric text gives
            // defaultVal.
            return obj.getDouble(key);
        } catch (JSONException e) {

        }

        return defaultVal;
    }

    public static int getInt(JSONObject obj, String key, int defaultVal) {
        if (obj == null || Utility.isEmpty(key)) {
            return defaultVal;
        }

        try {
            // A number is narrowed as org.json does, so 3.9 comes back as 3.
            return obj.getInt(key);
        } catch (JSONException e) {

        }

        return defaultVal;
    }

    public static long getLongAt(JSONArray array, int index, long defaultVal) {
        // A negative index is rejected here; an index at or past the array's length makes org.json
        // throw, which also yields defaultVal.
        if (array == null || index < 0) {
            return defaultVal;
        }

        try {
            return (long) array.getLong(index);
        } catch (JSONException e) {

        }

        return defaultVal;
    }

    public static long getLong(JSONObject obj, String key, long defaultVal) {
        if (obj == null || Utility.isEmpty(key)) {
            return defaultVal;
        }

        try {
            // Like getInt, a fractional value such as 12.7 is narrowed to 12.
            return obj.getLong(key);
        } catch (JSONException e) {

        }

        return defaultVal;
    }

    public static JSONObject getJsonObjectAt(JSONArray array, int index) {
        if (array == null || index < 0) {
            return null;
        }

        try {
            // An element that is not an object, or an index out of range, gives null.
            return array.getJSONObject(index);
        } catch (JSONException e) {

        }

        return null;
    }

    public static JSONObject getJsonObject(JSONObject obj, String key) {
        if (obj == null || Utility.isEmpty(key)) {
            return null;
        }

        try {
            return obj.getJSONObject(key);
        } catch (JSONException e) {

        }

        return null;
    }

    public static String getStringAt(JSONArray array, int index) {
        if (array == null || index < 0) {
            return null;
        }

        try {
            // Only a missing or out-of-range element gives null here; other values follow
            // org.json's own string handling.
            return array.getString(index);
        } catch (JSONException e) {

        }

        return null;
    }

    public static String getString(JSONObject obj, String key) {
        if (obj == null || Utility.isEmpty(key)) {
            return null;
        }

        try {
            return obj.getString(key);
        } catch (JSONException e) {

        }

        return null;
    }

    public static void addJsonObject(JSONArray array, JSONObject obj) {
        // Appends at the end of the array; nothing happens if either argument is null.
        if (obj == null || array == null) {
            return;
        }

        array.put(obj);
    }

    public static void putDouble(JSONObject obj, String key, double value) {
        if (obj == null || Utility.isEmpty(key)) {
            return;
        }

        try {
            // org.json rejects NaN and infinite values with JSONException, so putDouble(obj, "x",
            // Double.NaN) leaves "x" as it was.
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static void putInt(JSONObject obj, String key, int value) {
        if (obj == null || Utility.isEmpty(key)) {
            return;
        }

        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static void putLong(JSONObject obj, String key, long value) {
        if (obj == null || Utility.isEmpty(key)) {
            return;
        }

        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static void putString(JSONObject obj, String key, String value) {
        // Skipping a null value means this never removes an existing key, which org.json's put
        // would do if given null.
        if (obj == null || value == null || Utility.isEmpty(key)) {
            return;
        }

        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static void putJsonArray(JSONObject obj, String key, JSONArray value) {
        if (obj == null || value == null || Utility.isEmpty(key)) {
            return;
        }

        try {
            obj.put(key, value);
        } catch (JSONException e) {

        }
    }

    public static void putJsonObject(JSONObject obj, String key, JSONObject value) {
        // Storing the same JSONObject under two keys links both entries to one object, so a later
        // change to it shows up in both.
        if (obj == null || value == null || Utility.isEmpty(key)) {
            return;
        }

        try {
            obj.put(key, value);
        } catch (JSONException e) {

        }
    }

    public static void putBoolean(JSONObject obj, String key, boolean value) {
        // Like the other setters, this overwrites an existing value under the same key.
        if (obj == null || Utility.isEmpty(key)) {
            return;
        }
        try {
            obj.put(key, value);
        } catch (JSONException e) {
        }
    }
}
