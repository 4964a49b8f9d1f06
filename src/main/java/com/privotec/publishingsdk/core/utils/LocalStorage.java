/*
 * Keeps the SDK's values across launches through SharedPreferences; AppLifeCycleMgr and
 * PsdkTimeManager store the session number and total game time here.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own values kept across launches, in one SharedPreferences file.
 */
public class LocalStorage {
    private static final String PREFERENCES_NAME = "psdkLocalStorage";

    private SharedPreferences mPreferences;

    public LocalStorage(Context context) {
        // MODE_PRIVATE keeps the file to this app; every LocalStorage instance opens the same
        // named file, so they share their values.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // commit() writes to disk before returning, on the calling thread, which is often the main
        // thread during lifecycle callbacks.
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /**
     * The default is returned only when the key is missing, for example 0 total game time on the
     * first launch.
     */
    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }
}
