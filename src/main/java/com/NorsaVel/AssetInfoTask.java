/*
 * Background step of a TrackInfoTask for bundled tracks. It points a MediaMetadataRetriever at the
 * asset's byte range and returns what readTags gathers. Any runtime failure of the retriever
 * becomes ShoutcastInfo.empty().
 */
package com.NorsaVel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its AssetFileDescriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset descriptor can cover a region inside a larger file, so the offset and
            // length mark where this track's bytes start and end.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return ShoutcastInfo.empty();
        }
        finally
        {
            // The finally block runs on success and on failure, so the retriever is released and
            // the descriptor closed either way.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
