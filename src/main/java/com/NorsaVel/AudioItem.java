/*
 * Plain track record shared by the playlists, the player and the cache. It holds the track's uri,
 * title and description plus tag fields, and a TrackType that decides where the bytes come from.
 * The static helpers compare items, build asset paths and test for web addresses. Parcel order is
 * uri, title, description, type name, album, artist, year, and writeToParcel and CREATOR must keep
 * that order in step.
 */
package com.NorsaVel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can go into saved instance state and intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track types. In the R.array.*_track_types arrays they are written "asset", "remote",
     * "live" and "playlist".
     */
    public enum TrackType
    {
        // A file in the playlist's assets folder
        ASSET,
        // A file on the web
        REMOTE,
        // A live stream
        LIVE,
        // A .m3u or .pls list of other tracks
        PLAYLIST;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * The type for a track_types value, in any case. An unknown value gives ASSET.
         */
        public static TrackType fromString(String value)
        {
            for (TrackType type : values())
            {
                // equalsIgnoreCase returns false for null, so a null value also falls through to
                // ASSET.
                if (type.name().equalsIgnoreCase(value))
                    return type;
            }
            return ASSET;
        }
    }

    /**
     * empty() always returns this one instance. Its fields are public, so a change to it is seen
     * by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    // For an asset the file name inside the playlist's folder, otherwise a URL
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The one shared empty item.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote file that can be cached. Live streams never are.
     */
    public boolean isDownloadable()
    {
        return trackType == TrackType.REMOTE && hasShareableUri();
    }

    public boolean hasShareableUri()
    {
        return isWebAddress(uri);
    }

    public boolean isSameAs(AudioItem item)
    {
        return areSame(this, item);
    }

    /**
     * Same uri, title and type. Two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // description, album, artist and year are not compared, so items differing only in those
        // fields count as the same.
        return equal(a.uri, b.uri) && equal(a.title, b.title) && a.trackType == b.trackType;
    }

    /**
     * Where a bundled file lies in the assets: folder "a" and file "b.mp3" give "a/b.mp3", no
     * folder gives "b.mp3".
     */
    static String assetPath(String folder, String fileName)
    {
        return folder != null && folder.length() > 0 ? folder + "/" + fileName : fileName;
    }

    static boolean isWebAddress(String s)
    {
        return s != null && (s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8));
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // A null type is written as null and read back as null, not as ASSET.
        out.writeString(trackType != null ? trackType.name() : null);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // valueOf needs the exact constant name, which writeToParcel produced with name().
            AudioItem item = new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
