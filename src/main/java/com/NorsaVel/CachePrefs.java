/*
 * Static accessors for two cache settings. They share one preferences reference that init sets.
 * Each getter falls back to a fixed default when that reference is still null, so it can be called
 * before init.
 */
package com.NorsaVel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, read from the default shared preferences once init has been given a
 * context. Until then, and while a setting is unset, the cache is enabled and auto-download is off.
 */
public class CachePrefs
{
    private static final String KEY_ENABLED = "audio_cache_enabled";
    private static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

    /**
     * Volatile, so a reference set by init on one thread is seen by getters on other threads.
     */
    private static volatile SharedPreferences prefs;

    public static void init(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean isEnabled()
    {
        // Reading the field once into a local makes the null check and the read use the same
        // reference.
        SharedPreferences p = prefs;
        return p == null || p.getBoolean(KEY_ENABLED, true);
    }

    /** Whether queued downloads are started without the user asking. */
    public static boolean isAutoDownloadEnabled()
    {
        SharedPreferences p = prefs;
        return p != null && p.getBoolean(KEY_AUTO_DOWNLOAD, false);
    }
}
