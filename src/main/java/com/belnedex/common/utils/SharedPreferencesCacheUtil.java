/*
 * Static settings store: the first access loads every SharedPreferences entry into a map as
 * strings, and after that reads and writes touch only the map. saveAllASync copies the map under
 * the class lock and commits the copy on a new thread, so writes made after the copy wait for the
 * next save. A value stored with another type comes back in its String.valueOf form.
 */
package com.belnedex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnedex.common.ui.apps.UMApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings are read once from SharedPreferences into a cache; writes go to the cache and reach
 * SharedPreferences when saveAllASync runs.
 */
public class SharedPreferencesCacheUtil {
    public static final String PREFS_NAME = "um_config";
    private static Map<String, String> s_cache;

    private static SharedPreferences getPrefs() {
        return UMApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called only from code that holds the class lock, so the load happens once; UMApplication's
     * instance must already be set.
     */
    private static Map<String, String> cache() {
        if (s_cache == null) {
            s_cache = new HashMap<String, String>();
            for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
                s_cache.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return s_cache;
    }

    public static synchronized String getString(String k, String defaultValue) {
        String v = cache().get(k);
        return v == null ? defaultValue : v;
    }

    public static synchronized void putString(String k, String v) {
        cache().put(k, v);
    }

    /** Writes every cached value to SharedPreferences on a background thread. */
    public static void saveAllASync() {
        final Map<String, String> values;
        synchronized (SharedPreferencesCacheUtil.class) {
            // Copying under the lock lets the background thread iterate while other threads keep
            // writing to the cache.
            values = new HashMap<String, String>(cache());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = getPrefs().edit();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
                // commit writes synchronously, so it runs here off the caller's thread; entries
                // are only added or overwritten, never removed.
                editor.commit();
            }
        }, "SaveSettings").start();
    }
}
