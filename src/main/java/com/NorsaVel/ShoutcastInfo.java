/*
 * Holds fixed server or track figures, and parse builds one from a status page. Every failure path
 * returns the same shared EMPTY instance, so callers can test for no info with ==.
 */
package com.NorsaVel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a SHOUTcast stream server, or the tags of a track file (song title and bitrate only).
 * empty() is the one instance that stands for no info: callers compare with it by identity.
 */
public class ShoutcastInfo
{
    /**
     * Built once. A new instance with the same zeros and an empty title would be a different
     * object and would fail the identity check.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    // The status page may wrap its line in <html><body>..</body></html>
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    // kbps
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
    {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Reads a SHOUTcast v1 /7.html body:
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
     * The song title is everything after the sixth comma, so commas in it stay. A short or
     * malformed body gives empty().
     */
    public static ShoutcastInfo parse(String body)
    {
        if (body == null)
            return EMPTY;

        Matcher matcher = BODY.matcher(body);
        // Without a body element the whole string is used, so a bare line parses the same as a
        // wrapped one.
        String text = matcher.find() ? matcher.group(1) : body;
        // A limit of 7 stops splitting after the sixth comma, so "5,1,10,100,3,128,Band, Live"
        // gives seven fields with "Band, Live" last.
        String[] fields = text.trim().split(",", 7);
        // Fewer than seven fields means the body is too short.
        if (fields.length < 7)
            return EMPTY;

        try
        {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int serverStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The page lists current listeners first and status second, but the constructor takes
            // status first, so the fields are reordered here. The title is not trimmed, so a space
            // after the sixth comma stays in it.
            return new ShoutcastInfo(serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, fields[6]);
        }
        catch (NumberFormatException e)
        {
            // Any numeric field that is blank or not an integer gives the empty info.
            return EMPTY;
        }
    }
}
