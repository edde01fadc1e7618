/*
 * Holds one track's cache status in public fields. A shared read-only item stands for keys that
 * have no entry, and copy() gives a separate item that can be changed.
 */
package com.NorsaVel;

/**
 * The cache entry of one track: whether it is downloaded, the name of its file in the cache
 * folder, its state and its stored progress.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Shared item returned for keys that have no entry; never changed. */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    /** Name of the downloaded file inside the cache folder, or "". */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return EMPTY;
    }

    /**
     * Returns a new item with the same four values, so changing its fields leaves this item
     * unchanged, including the shared empty one.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
