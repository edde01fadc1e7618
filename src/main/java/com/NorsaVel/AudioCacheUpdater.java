/*
 * Background writer that marks a finished download in a named cache file. It prefers the map
 * registered under that name in AudioCacheService, so memory and file agree, and otherwise works
 * on a fresh read of the file. It then writes the whole map back. It runs in the foreground with
 * its own notification id, and echoes the autoplay flag and PendingIntent in its result broadcast
 * for the receiver to act on.
 */
package com.NorsaVel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file that is no longer the current
 * one (SET_DOWNLOADED: KEY is downloaded at PATH in AUDIO_CACHE_FILENAME), in the map registered
 * under that name if there is one, else in the map read from the file, and writes the file. It
 * reports SAVED or ERROR with KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.exampleapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.exampleapp.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.exampleapp.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.exampleapp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.exampleapp.extra.KEY";
    private static final String EXTRA_PATH = "com.exampleapp.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.exampleapp.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.exampleapp.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.exampleapp.extra.ERROR_MESSAGE";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This uses the saver's foreground helper with this service's own notification id.
        AudioCacheSaver.startSaving(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored, with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result;
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // setPath creates the item when needed. setCached and setState then notify only a
            // registered map's listener, because a map that was read here has none.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            result = new Intent(BROADCAST_SAVED);
        }
        catch (IOException | JSONException e)
        {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay PendingIntent is only passed back; it is never sent here.
        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null)
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
