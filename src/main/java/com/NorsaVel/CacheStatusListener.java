/*
 * Callback for cache item status changes, keyed by item key.
 */
package com.NorsaVel;

/** Told of each change of a cache item's state or downloaded flag. */
public interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
