/*
 * Stand-in for the OpenVPN library's settings store: keeps each setting in the SharedPreferences
 * it is given.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class ConfigSettings {
    private final SharedPreferences prefs;

    public ConfigSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
