/*
 * Keeps the app's settings in static fields. InitAppConfig parses a JSON object into these fields,
 * and the getters return them. The three URL lists are stored as comma-separated strings by
 * readList, whether the JSON gives an array or a string. The app code and name fall back to
 * ApplicationBase's values until some JSON has supplied them. A key that a later JSON leaves out
 * keeps the value from an earlier call, so each call overwrites only the keys it carries.
 */
package com.galsaren.app;

import android.graphics.drawable.Drawable;

import com.galsaren.base.ApplicationBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, filled from the JSON that the backend's init settings carry.
 */
public final class AppConfig {
    public static Drawable AppSmallIcon = null;

    private static String mStartURLs = null;
    private static String mApkURLs = null;
    private static String mServiceChatURLs = null;
    private static String mAppCode = null;
    private static String mAppName = null;

    public static void InitAppConfig(String json) throws JSONException {
        // Text that is not a JSON object throws here, before any field is touched.
        JSONObject config = new JSONObject(json);
        mStartURLs = readList(config, "startURLs", mStartURLs);
        mApkURLs = readList(config, "apkURLs", mApkURLs);
        mServiceChatURLs = readList(config, "serviceChatURLs", mServiceChatURLs);
        mAppCode = config.optString("appCode", mAppCode);
        mAppName = config.optString("appName", mAppName);
    }

    // A list comes as an array or as one comma-separated string; it is kept comma-separated.
    private static String readList(JSONObject config, String key, String current) throws JSONException {
        if (!config.has(key))
            return current;
        JSONArray array = config.optJSONArray(key);
        // A value that is not an array is kept as its text, so "a,b" stays "a,b", while the array
        // ["a","b"] is joined to the same "a,b".
        if (array == null)
            return config.getString(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            // A comma goes before every element except the first, so an empty array gives "".
            if (sb.length() > 0)
                sb.append(',');
            sb.append(array.getString(i));
        }
        return sb.toString();
    }

    public static String getStartURLs() {
        return mStartURLs;
    }

    public static String getApkURLs() {
        return mApkURLs;
    }

    public static String getServiceChatURLs() {
        return mServiceChatURLs;
    }

    public static String getAppCode() {
        // Returns ApplicationBase.AppCode until a config JSON has carried "appCode".
        return mAppCode != null ? mAppCode : ApplicationBase.AppCode;
    }

    public static String getAppName() {
        return mAppName != null ? mAppName : ApplicationBase.AppName;
    }

    private AppConfig() {
    }
}
