/*
 * Splits whole seconds into hours, minutes and seconds, and picks one of two patterns by whether
 * any hours remain.
 */
package com.NorsaVel;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's time displays.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. Example: 65000 gives "1:05", 3661000 gives
     * "1:01:01". A negative time shows as "0:00".
     */
    public static String format(long ms)
    {
        if (ms < 0)
            ms = 0;
        // Integer division drops the milliseconds, so 999 shows as 0:00.
        long totalSecs = ms / 1000;
        long hours = totalSecs / 3600;
        // The modulo keeps minutes below 60 once hours are shown: 36065000 gives 36065 s, which is
        // 10 h, 1 min, 5 s, or "10:01:05".
        long mins = (totalSecs / 60) % 60;
        long secs = totalSecs % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, mins, secs);
        return String.format(Locale.US, "%d:%02d", mins, secs);
    }
}
