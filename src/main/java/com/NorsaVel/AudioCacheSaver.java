/*
 * Background writer for a named cache file. It takes the AudioCacheMap that AudioCacheService
 * registered under that name and writes it to the app-private file of the same name. It reports
 * the outcome as a local broadcast. Every start first puts the service in the foreground with a
 * "saving" notification, through a helper that AudioCacheUpdater also uses.
 */
package com.NorsaVel;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap registered under FILENAME to that cache file and
 * reports SAVED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_SAVED = "com.exampleapp.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.exampleapp.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.exampleapp.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.exampleapp.extra.ERROR_MESSAGE";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread for every start, before the intent is queued for the
        // worker. So startForeground follows each startForegroundService promptly, as Android
        // requires.
        startSaving(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * AudioCacheService starts the cache-file services with startForegroundService, on the
     * channel it created: each goes to the foreground with a "saving" notification.
     */
    static void startSaving(Service service, int notificationId)
    {
        // Each caller passes its own notification id, so the saver and the updater show separate
        // notifications. setOnlyAlertOnce keeps a repeated start from alerting again.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When nothing is registered under the name, ERROR is sent with no error message.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result;
        if (map == null)
        {
            result = new Intent(BROADCAST_ERROR);
        }
        else
        {
            try
            {
                // The registered map itself is written. write is synchronized, so changes made
                // from other threads wait until the write is done.
                map.write(getFileStreamPath(filename));
                result = new Intent(BROADCAST_SAVED);
            }
            catch (IOException | JSONException e)
            {
                result = new Intent(BROADCAST_ERROR);
                result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
