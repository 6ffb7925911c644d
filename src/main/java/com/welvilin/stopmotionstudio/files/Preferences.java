/*
 * Keeps one shared settings object over a private SharedPreferences file named "settings". The
 * context must be assigned and load() called before any getter or setter, because every one of
 * them reads the preferences field that load() fills. The storage-warning flag lives only in
 * memory.
 */
package com.welvilin.stopmotionstudio.files;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. The context is set at start-up, then load() opens them.
 */
public class Preferences {

    private static Preferences instance;

    public Context context;
    private SharedPreferences preferences;

    /**
     * The instance is created lazily with no locking, so first use belongs on one thread.
     */
    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    public void load() {
        // Until this runs, preferences is null and every typed accessor below would fail.
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        // apply() makes the new value visible to getters at once and writes it to disk in the
        // background; the setters below do the same.
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    /** Whether the storage warning was shown in this run. */
    private boolean storageWarningShown;

    public boolean getStorageWarningShown() {
        return storageWarningShown;
    }

    public void setStorageWarningShown(boolean storageWarningShown) {
        this.storageWarningShown = storageWarningShown;
    }

    public String getString(String key) {
        // With no default argument, a missing key gives null.
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
