/*
 * Runs a MediaMetadataRetriever over a remote track on the AsyncTask worker thread and turns its
 * title and bitrate tags into a ShoutcastInfo through the shared readTags helper.
 */
package com.NorsaVel;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
    public RemoteInfoTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers form is the one that takes a network URL
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure, such as a failing setDataSource or a bitrate tag that is not a
            // number, gives the empty info.
            return ShoutcastInfo.empty();
        }
        finally
        {
            // Runs on success and on failure alike, so the retriever is released once per task.
            release(retriever);
        }
    }
}
