/*
 * Opens the reader's SharedPreferences files by name through the application context held by
 * ReaderManager, so ReaderManager must be set up before any call. The internal helpers all use one
 * fixed file.
 */
package com.sollario.reader_sdk.component.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.reader_sdk.ReaderManager;

/** SharedPreferences of the reader, by name, plus the SDK's own internal file. */
public class ReaderPreferences {
    private static final String INTERNAL_PREFS = "ps_reader_internal";

    public static SharedPreferences getPrefs(String name) {
        return ReaderManager.getInstance().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void addPref(SharedPreferences prefs, String key, boolean value) {
        // apply writes to disk asynchronously: a read right after sees the new value, but a failed
        // write is not reported.
        prefs.edit().putBoolean(key, value).apply();
    }

    public static SharedPreferences getInternalPrefs() {
        return getPrefs(INTERNAL_PREFS);
    }

    public static void addInternalPref(String key, int value) {
        getInternalPrefs().edit().putInt(key, value).apply();
    }

    public static void removeInternalPref(String key) {
        getInternalPrefs().edit().remove(key).apply();
    }
}
