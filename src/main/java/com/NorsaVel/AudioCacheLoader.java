/*
 * Background loader for a named cache file. It parses the file with AudioCacheMap.read on the
 * IntentService worker thread, stores the result in AudioCacheService's registry under the same
 * name, and sends the outcome as a local broadcast. It only reports the merge-and-delete flag
 * back; it never merges or deletes anything itself.
 */
package com.NorsaVel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_LOADED = "com.exampleapp.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.exampleapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.exampleapp.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.exampleapp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.exampleapp.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.exampleapp.extra.ERROR_MESSAGE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent ends the job without sending any broadcast.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result;
        try
        {
            // getFileStreamPath resolves the name inside the app's private files folder.
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            // The map is registered before LOADED is sent, so a receiver can fetch it at once
            // through getCacheMap.
            AudioCacheService.registerCacheMap(filename, map);
            result = new Intent(BROADCAST_LOADED);
        }
        catch (FileNotFoundException e)
        {
            result = new Intent(BROADCAST_FILE_NOT_FOUND);
        }
        catch (IOException | JSONException e)
        {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
