/*
 * Reads and writes app settings by key through SharedPreferencesCacheUtil's in-memory cache, so a
 * value set here persists only once that cache is saved; an int is stored as its decimal string.
 */
package com.belnedex.common.config;

import com.belnedex.common.utils.SharedPreferencesCacheUtil;

/**
 * Persistent settings of the app, kept through SharedPreferencesCacheUtil.
 */
public class UMConfigStorage {

    public static String getConfigValue(String k, String defaultValue) {
        return SharedPreferencesCacheUtil.getString(k, defaultValue);
    }

    public static void setConfigValue(String k, String v) {
        SharedPreferencesCacheUtil.putString(k, v);
    }

    public static void setConfigValue(String k, int v) {
        setConfigValue(k, String.valueOf(v));
    }
}
