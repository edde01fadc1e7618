/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras and hands them to setSound. setSound picks the storage folder and
 * MediaStore flag for the type, copies the bytes, replaces the media row and sets the system
 * default.
 */
package com.NorsaVel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (a bundled file
 * from the playlist's assets folder, or a remote file) is copied into the matching shared folder
 * of external storage and added to MediaStore, which gives the uri that RingtoneManager takes.
 * Replies with the local broadcast RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.NorsaVel.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.NorsaVel.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.NorsaVel.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.NorsaVel.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.NorsaVel.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        try
        {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra means a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
            action = ACTION_RINGTONE_SET;
        }
        catch (Exception e)
        {
            // Catching every Exception, including a missing item extra, makes the ERROR broadcast
            // the caller's only failure signal.
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        // Sent after either path, so a listener always gets exactly one of the two actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        String flag;
        // Each type gets its own public folder and the MediaStore column that marks the row as
        // that kind of sound; any other value ends in the error broadcast.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The copy keeps the track's file name, e.g. "song1.wav" or the last part of a URL
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not read: mkdirs returns false when the folder already exists, and a
        // folder that cannot be made shows up as a failure of FileOutputStream below.
        dir.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File file = new File(dir, fileName);

        InputStream in;
        // Bundled tracks are read from the app's assets under the playlist folder, and other
        // tracks straight from their URL.
        if (item.isAsset())
            in = getAssets().open(AudioItem.assetPath(folder, item.uri));
        else
            in = new URL(item.uri).openStream();
        // The nested finally blocks close the output before the input, and they still close the
        // input when the output file cannot be opened.
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream; any read
                // may return fewer bytes than the buffer holds.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        String path = file.getAbsolutePath();
        // Takes the text after the last dot, so "song1.wav" gives "wav". A name with no dot gives
        // lastIndexOf -1, and the whole name is used as the extension.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // When MimeTypeMap knows no type for the extension, the generic audio type is stored
        // instead.
        if (mimeType == null)
            mimeType = "audio/*";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(flag, true);

        // The copy is on external storage. An entry left by an earlier copy of the same file is
        // replaced.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deletes any row whose DATA path equals this copy before inserting, so repeating the call
        // for the same track leaves one row, not two.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null uri from insert becomes an IOException, which reaches onHandleIntent and sends
        // ERROR.
        if (uri == null)
            throw new IOException("MediaStore insert failed: " + path);

        // The type selects which default, ringtone, notification or alarm, now points at the new
        // row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
