/*
 * Contract that bound clients of AudioCacheService use to start, cancel and delete track
 * downloads, and to read or change cache entries by key. The keys are track URIs, as in
 * AudioCacheMap. changeFile and mergeFile switch to or merge in a named cache file.
 */
package com.NorsaVel;

import android.app.PendingIntent;

/** The operations that AudioCacheService offers its bound clients. */
public interface AudioCacheApi
{
    boolean startDownload(String uri, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCacheFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getCachePath(String fileName);

    void setState(String key, CacheItem.CacheState state);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    void changeFile(String filename);

    void mergeFile(String filename);
}
