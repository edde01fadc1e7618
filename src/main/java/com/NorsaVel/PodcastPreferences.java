/*
 * Reads the stream type from a private preferences file and falls back to STREAM when nothing is
 * stored.
 */
package com.NorsaVel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's stored playback choices.
 */
public class PodcastPreferences
{
    static final String PREFS_NAME = "com.NorsaVel.PodcastPreferences";
    static final String KEY_STREAM_TYPE = "STREAM_TYPE";

    /**
     * The stored stream type, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored name that matches no StreamType constant makes valueOf throw
        // IllegalArgumentException.
        return StreamType.valueOf(prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
