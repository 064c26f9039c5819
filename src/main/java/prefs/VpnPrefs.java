/*
 * Reads and writes the VPN's settings in the private SharedPreferences file "vpn": route mode,
 * server params, two switches and a set of app package names. Each setter saves with apply(),
 * which writes asynchronously, and each getter supplies a default when the key is unset.
 * TProxyService reads the route mode, apps and server params when it builds the interface.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The VPN's settings, kept in SharedPreferences.
 */
public class VpnPrefs {
    private static final String PREFS_NAME = "vpn";
    private static final String ROUTE_MODE = "routeMode";
    private static final String SERVER_PARAMS = "serverParams";
    private static final String FIRST_SWITCH = "firstSwitch";
    private static final String SECOND_SWITCH = "secondSwitch";
    private static final String APPS = "apps";

    private final SharedPreferences mPrefs;

    public VpnPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getRouteMode() {
        // With the default mode 1 and an empty app set, TProxyService adds no allowed app, so the
        // VPN builder's default routes every app.
        return mPrefs.getInt(ROUTE_MODE, 1);
    }

    public void setRouteMode(int mode) {
        mPrefs.edit().putInt(ROUTE_MODE, mode).apply();
    }

    public String getServerParams() {
        // An empty string when no params have been saved.
        return mPrefs.getString(SERVER_PARAMS, "");
    }

    public void setServerParams(String params) {
        mPrefs.edit().putString(SERVER_PARAMS, params).apply();
    }

    public boolean getFirstSwitch() {
        // Both switches read false until set.
        return mPrefs.getBoolean(FIRST_SWITCH, false);
    }

    public void setFirstSwitch(boolean on) {
        mPrefs.edit().putBoolean(FIRST_SWITCH, on).apply();
    }

    public boolean getSecondSwitch() {
        return mPrefs.getBoolean(SECOND_SWITCH, false);
    }

    public void setSecondSwitch(boolean on) {
        mPrefs.edit().putBoolean(SECOND_SWITCH, on).apply();
    }

    /** A copy of the app set, so callers may change it before saving it back. */
    public Set<String> getApps() {
        return new HashSet<>(mPrefs.getStringSet(APPS, new HashSet<>()));
    }

    public void setApps(Set<String> apps) {
        // Saves a copy, so later changes to the caller's set do not alter the stored value.
        mPrefs.edit().putStringSet(APPS, new HashSet<>(apps)).apply();
    }
}
