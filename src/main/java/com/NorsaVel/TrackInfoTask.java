/*
 * Gives subclasses a common result type and main-thread delivery, plus two helpers. readTags maps
 * retriever tags to a ShoutcastInfo, and release frees a retriever while absorbing its checked
 * exception.
 */
package com.NorsaVel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. A subclass reads the info on the worker thread; the callback
 * gets it on the main thread. A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo>
{
    public interface Callback
    {
        void onTrackInfo(ShoutcastInfo info);
    }

    /**
     * Gets whatever doInBackground returned, including the empty info.
     */
    private final Callback callback;

    public TrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    // Not called once the task is cancelled
    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        callback.onTrackInfo(info);
    }

    /**
     * The title tag becomes the song title and the bitrate tag (bits per second) the bitrate in
     * kbps. Without either tag the result is ShoutcastInfo.empty().
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Either tag alone is enough for a non-empty result.
        if (title == null && bitrate == null)
            return ShoutcastInfo.empty();

        // The tag is in bits per second, so "128000" gives 128 and integer division drops any
        // remainder. A value that is not a number throws NumberFormatException to the caller.
        int kbps = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        // The five server figures are always zero for a track file, and a missing title becomes
        // the empty string.
        return new ShoutcastInfo(0, 0, 0, 0, 0, kbps, title != null ? title : "");
    }

    // Newer SDKs declare an IOException on release(); one is only logged
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
