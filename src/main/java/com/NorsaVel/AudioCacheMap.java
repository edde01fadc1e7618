/*
 * In-memory audio cache with JSON persistence. It maps each track URI key to a CacheItem
 * (downloaded flag, file name, state, progress); files themselves live in a NorsaVel folder under
 * the public Music directory, and only their names are stored. read and write convert to and from
 * a JSON object keyed the same way. merge folds a newer map in, deleting files it supersedes.
 * setState and setCached notify statusListener, and merge notifies removalListener, on the
 * caller's thread while the map's lock is held.
 */
package com.NorsaVel;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each track URI (the key), whose downloaded files lie in the
 * cache folder on external storage. A cache file holds the map as a JSON object, key to item.
 * Methods are synchronized because the screens' tasks and the cache services use a map from
 * their own threads.
 */
public class AudioCacheMap
{
    /** Told when a merge drops a downloaded file: whether deleting it worked. */
    public interface FileRemovalListener
    {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    /** Shared empty map without listeners. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /** The cache folder, inside the public music folder. */
    private static final String FOLDER_NAME = "NorsaVel";
    /** Extension for a file whose URI has none; files in the music folder need an audio one. */
    private static final String DEFAULT_EXTENSION = ".mp3";

    /**
     * LinkedHashMap keeps insertion order, so write, merge and copyItems all go through the items
     * in the order they were first added. read keeps the file's key order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    public FileRemovalListener removalListener;
    public CacheStatusListener statusListener;

    public AudioCacheMap(FileRemovalListener removalListener)
    {
        this.removalListener = removalListener;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** The item for the key, or the shared empty item when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // getState, isCached and getPath all read through here, so an unknown key gives the empty
        // item's values instead of a null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheState state)
    {
        CacheItem item = obtain(key);
        // A listener is told only when the value actually changes. A call for an unknown key still
        // creates an item, through obtain.
        if (item.state != state)
        {
            item.state = state;
            notifyStatus(key, item);
        }
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        CacheItem item = obtain(key);
        if (item.downloaded != cached)
        {
            item.downloaded = cached;
            notifyStatus(key, item);
        }
    }

    /** Sets the stored progress of an existing item. */
    public synchronized void setProgress(String key, int progress)
    {
        // Unlike setState and setCached, this never creates an item and never notifies a listener.
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    /** The path of the item's file in the cache folder, or "" when it has none. */
    public synchronized String getPath(String key)
    {
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0)
            return "";
        // The full path is rebuilt from getFolder() on every call; the item stores only the name.
        return new File(getFolder(), fileName).getPath();
    }

    /** Records the file of a path in the cache folder; the item keeps its name. */
    public synchronized void setPath(String key, String path)
    {
        // Only the last name is kept, so getPath later puts the file in the cache folder whatever
        // folder the given path named.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder for a new download of the URI, named after its last path segment
     * and used by no file and no item.
     */
    public synchronized String createPath(String uri)
    {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String base = name;
        String extension = DEFAULT_EXTENSION;
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        else if (dot == 0 || name.length() == 0)
        {
            base = "track";
        }
        File folder = new File(getFolder());
        String fileName = base + extension;
        // Both the disk and the items are checked, so a name reserved by an item whose file is not
        // written yet is not handed out again. The loop tries "My_Song_1.mp3", then
        // "My_Song_2.mp3", and so on.
        for (int n = 1; new File(folder, fileName).exists() || isFileNameUsed(fileName); n++)
            fileName = base + "_" + n + extension;
        return new File(folder, fileName).getPath();
    }

    public static String getFolder()
    {
        // Only builds the path; it does not create the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER_NAME).getPath();
    }

    /**
     * Merges the other map into this one, the other's items being the newer. A downloaded item
     * replaces this map's item; when that one was downloaded to another file, the file is deleted
     * and removalListener told. An item that is not downloaded never replaces a downloaded one.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        // copyItems snapshots the other map's items, as copies, under that map's lock. Later
        // changes to the other map therefore do not reach this one.
        for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet())
        {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine != null && mine.downloaded)
            {
                // When this map's item is downloaded and theirs is not, this map's item is kept.
                if (!theirs.downloaded)
                    continue;
                // When both name the same file, that file now belongs to their item, so it is
                // kept. An empty name has no file to delete.
                if (mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName))
                {
                    File file = new File(getFolder(), mine.fileName);
                    // A file that is already gone counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    FileRemovalListener listener = removalListener;
                    if (listener != null)
                        listener.onFileRemoved(key, file.getPath(), deleted);
                }
            }
            // With no item here, or with an item that is not downloaded, theirs replaces it
            // unconditionally.
            items.put(key, theirs);
        }
    }

    /** Reads a map, without listeners, from a cache file. */
    public static AudioCacheMap read(File file) throws IOException, JSONException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(StorageUtils.readText(new FileInputStream(file)));
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields take the defaults: not downloaded, empty name, state NONE and
            // progress 0.
            item.downloaded = value.optBoolean("downloaded", false);
            item.fileName = value.optString("fileName", "");
            item.state = CacheItem.CacheState.valueOf(value.optString("state", CacheItem.CacheState.NONE.name()));
            item.progress = value.optInt("progress", 0);
            // A download does not outlive its process, so one that was running is queued again.
            if (item.state == CacheItem.CacheState.DOWNLOADING)
                item.state = CacheItem.CacheState.QUEUED;
            // Items go straight into the new map, so no listener is told. A caller attaches
            // listeners only after reading.
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes this map to a cache file. */
    public synchronized void write(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("downloaded", item.downloaded);
            value.put("fileName", item.fileName);
            value.put("state", item.state.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        // The file is overwritten in UTF-8. The finally block closes the writer even when writing
        // fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try
        {
            writer.write(json.toString());
        }
        finally
        {
            writer.close();
        }
    }

    /** The item for the key, created with state NONE when there is none. */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * This is called only from createPath, which already holds the map's lock.
     */
    private boolean isFileNameUsed(String fileName)
    {
        for (CacheItem item : items.values())
        {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /**
     * It runs inside the synchronized setters, so the listener executes on the caller's thread
     * while this map is locked. Reading the field once guards against it being set to null in
     * between.
     */
    private void notifyStatus(String key, CacheItem item)
    {
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, item.state);
    }
}
