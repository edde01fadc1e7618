/*
 * Checks that SetRingtoneService copies a bundled asset into the public folder for a sound type,
 * enters it in the media store and makes it the default ringtone, notification or alarm sound. A
 * MediaStoreProvider under MediaStore.AUTHORITY keeps every inserted row. A local broadcast
 * receiver registered in setUp records the service's reply actions in arrival order. setSound
 * starts the service with the extras the screens send and settles before anything is checked.
 */
package com.NorsaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** Stand-in for the phone's MediaStore, as far as the service and RingtoneManager use it. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Keyed by id from 1 upward; nothing is ever removed, so ids follow insertion order.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // The values are copied, so later changes by the caller do not reach the stored row.
            rows.put(rows.size() + 1L, new ContentValues(values));
            // The id appended equals the key just stored; a third insert into EXTERNAL_CONTENT_URI
            // returns that URI ending in /3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // Reports a row's stored MIME type, or null for an id that was never inserted.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    private PhoneHost host;
    private MediaStoreProvider media;
    /**
     * One action per service run is expected, in the order the runs happened.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new PhoneHost();
        // Registering under MediaStore.AUTHORITY routes content resolver calls for media store
        // URIs to this provider.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Both reply actions go to one receiver, which keeps only the action name.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    // As the screens start it
    private void setSound(String file, int type)
    {
        // The file name given becomes the item's first argument; the title and description are
        // fixed.
        AudioItem item = new AudioItem(file, "Morning Tone", "A short low tone", AudioItem.TrackType.ASSET);
        // The service resolves the file inside the named asset folder, the same path the first
        // test opens to measure the size.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.NorsaVel.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.NorsaVel.SetRingtoneService.AUDIO_FOLDER", "Audio294521")
                .putExtra("com.NorsaVel.SetRingtoneService.RINGTONE_TYPE", type));
        host.settle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultSoundOfEachType() throws Exception
    {
        // Parallel arrays: entry i gives the type, its public folder and the media store flag that
        // type must set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Length of the asset, compared with the copy's length.
        long size = host.app.getAssets().openFd("Audio294521/song1.wav").getLength();
        for (int i = 0; i < types.length; ++i)
        {
            setSound("song1.wav", types[i]);
            // Each run adds exactly one reply, so reply i belongs to type i.
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, replies.get(i));

            // The default for the type, read back from the settings, must be a row in the
            // provider, found by the id at the end of the URI.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            ContentValues row = media.rows.get(ContentUris.parseId(sound));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "song1.wav");
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(size, copy.length());
            assertEquals("Morning Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
        }
    }

    @Test
    public void missingFileRepliesError()
    {
        // A missing asset must produce a single ACTION_ERROR and no success reply.
        setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ACTION_ERROR, replies.get(0));
        assertEquals(1, replies.size());
    }
}
