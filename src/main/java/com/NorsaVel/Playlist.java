/*
 * Holds an ordered list of audio tracks, a current index into it and the repeat and shuffle modes
 * that next and previous use to pick the following track. In SHUFFLE mode play positions map to
 * item indexes through the order array, which is made lazily and used only while its length
 * matches the track count. Builder fills the track list from string arrays, expanding .m3u and
 * .pls entries read from assets or downloaded over HTTP, and build then makes the first track
 * current. PlaylistLoader writes and reads the playlist as JSON in the app's files dir and counts
 * busy loaders in shared static state so that sync can wait for them.
 */
package com.NorsaVel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order and the repeat and shuffle modes. Built by
 * Playlist.Builder and saved and loaded as JSON by Playlist.PlaylistLoader.
 */
public class Playlist
{
    /**
     * Read by next: OFF stops at the last track on an automatic advance, ONE_TRACK keeps the
     * current track on an automatic advance, and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE makes next and previous walk the order array instead of plain item indexes.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL is the user's next button; AUTOMATIC is the service moving on when a track ends.
     */
    public enum AdvanceType
    {
        MANUAL, AUTOMATIC
    }

    // The application context, for reading list files from the assets. Builder(id, title) is made
    // without a context, so it uses the one the last Builder(Context) or loader call left here.
    private static Context appContext;
    // Counts the PlaylistLoaders now reading or writing; sync waits for it to reach 0
    private static final Object loaderLock = new Object();
    /**
     * Guarded by loaderLock: begin adds one, end removes one and wakes the threads waiting in
     * sync.
     */
    private static int busyLoaders;
    /**
     * Shared by the shuffle of every playlist.
     */
    private static final Random random = new Random();

    // The id is the builder's path, e.g. "Audio294521/playlist_1"; folder is its first segment
    public String id;
    public String title;
    public String folder;
    public String description;
    public String artworkUrl;
    public String author;
    public String category;
    // Name of the activity class that built the playlist
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a loaded playlist starts as Stopped; PlaylistAdapter reads it to
     * pick the play or pause sign.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Tracks in list order; every index in this class, including the entries of order, points into
     * this list.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    // Shuffled play order as item indexes, used in SHUFFLE mode; null until the first shuffle
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex and build store it directly, and next and
     * previous move it through itemAt.
     */
    private int currentIndex = -1;

    /**
     * Package-private: instances come from Builder.build or fromJson.
     */
    Playlist()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track (-1).
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even when index -1 is asked about.
        return currentIndex != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * The first track that AudioItem.areSame finds equal to the item, or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches nothing; the comparison is exact, case included, and the first
            // match wins.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Same id, whatever the tracks.
     */
    public boolean isSamePlaylist(Playlist playlist)
    {
        // Two null ids count as the same playlist.
        return playlist != null && (id == null ? playlist.id == null : id.equals(playlist.id));
    }

    /**
     * Same id and the same tracks in the same places.
     */
    public boolean isIdentical(Object object)
    {
        if (object == this)
            return true;
        if (!(object instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) object;
        // The id is checked first, then the count, so the track-by-track walk only runs on lists
        // of equal size.
        if (!isSamePlaylist(playlist) || playlist.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * The two lists would play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist playlist)
    {
        if (playlist == null || playlist.size() != size())
            return false;
        for (int k = 0; k < items.size(); k++)
        {
            // Walks play positions through itemAt on each side, so shuffled lists compare in their
            // shuffled order: items [A,B] with order [1,0] matches a sequential list [B,A].
            if (!AudioItem.areSame(items.get(itemAt(k)), playlist.items.get(playlist.itemAt(k))))
                return false;
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track stays current and comes first in it.
     */
    public void shuffle()
    {
        // Starts from the identity order 0..n-1 and applies a Fisher-Yates shuffle, drawing each
        // swap partner from 0..i.
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++)
            newOrder[i] = i;
        for (int i = n - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        // Swaps the current index to position 0: with current 2 and shuffled [3,1,2,0], k is 2, so
        // the result is [2,1,3,0]. With no current track (-1) nothing matches and the order stays
        // as shuffled.
        for (int k = 0; k < n; k++)
        {
            if (newOrder[k] == currentIndex)
            {
                newOrder[k] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        // Assigned only once complete, replacing any earlier order.
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves, wrapping at the end.
     * AUTOMATIC keeps the track for ONE_TRACK, wraps for ALL_TRACKS and returns false at the
     * last track for OFF. Returns whether there is a track to play.
     */
    public boolean next(AdvanceType advanceType)
    {
        int n = items.size();
        if (n == 0)
            return false;
        // An automatic advance on ONE_TRACK replays the same track; with no current track it falls
        // through and picks a track as usual.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // Makes the order on first use, or again when a loaded order did not match the track
        // count.
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled())
            shuffle();
        // positionOf(-1) is -1 in both modes, so with no current track this starts at position 0.
        int position = positionOf(currentIndex) + 1;
        // Example: three tracks, sequential, current 2: position 3 is past the end; AUTOMATIC with
        // OFF returns false and leaves the current track at 2, any other case wraps to position 0.
        if (position >= n)
        {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping at the start.
     */
    public boolean previous()
    {
        int n = items.size();
        if (n == 0)
            return false;
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled())
            shuffle();
        // Example: a current track at position 0 gives -1, which wraps to the last position n-1;
        // with no current track positionOf also gives -1, so previous lands on the last position
        // too.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = n - 1;
        currentIndex = itemAt(position);
        return true;
    }

    private boolean isShuffled()
    {
        // A stale order whose length differs from the track count, or SEQUENTIAL mode, means play
        // positions equal item indexes.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    // Item index at play position k
    private int itemAt(int k)
    {
        return isShuffled() ? order[k] : k;
    }

    // Play position of an item index, -1 for none
    private int positionOf(int index)
    {
        // Linear search of order; an index not in it, such as -1, gives -1.
        if (!isShuffled())
            return index;
        for (int k = 0; k < order.length; k++)
        {
            if (order[k] == index)
                return k;
        }
        return -1;
    }

    /**
     * Waits until no PlaylistLoader is reading or writing.
     */
    public static void sync()
    {
        synchronized (loaderLock)
        {
            // Loops because each end wakes every waiter with notifyAll while the count may still
            // be above 0.
            while (busyLoaders > 0)
            {
                try
                {
                    loaderLock.wait();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and returns without waiting further, so loaders
                    // may still be busy on return.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * True when an entry of the arrays is a list (a .m3u or .pls file, or of type "playlist")
     * that has to be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Also stores the application context for later asset reads by a Builder made with
        // Builder(id, title).
        setContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
        {
            // A types array shorter than files gives a null type, so such an entry is judged by
            // its file extension alone.
            if (isDynamic(files[i], at(types, i)))
                return true;
        }
        return false;
    }

    static boolean isDynamic(String file, String type)
    {
        // A playlist type counts as a list whatever the file name.
        if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST)
            return true;
        if (file == null)
            return false;
        // Ignores a query string and case: "List.M3U?x=1" checks "list.m3u" and counts as a list.
        int query = file.indexOf('?');
        String name = (query >= 0 ? file.substring(0, query) : file).toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    private static void setContext(Context context)
    {
        // Keeps the application context, which outlives any activity passed in; the passed context
        // is kept only when it returns none.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    private static String at(String[] array, int i)
    {
        // Null when the array is missing or has no entry i, so the parallel arrays may differ in
        // length.
        return array != null && i < array.length ? array[i] : null;
    }

    // First segment of a path: "Audio294521/playlist_1" gives "Audio294521"
    private static String folderOf(String path)
    {
        // A slash at position 0, no slash, or a null path all give the empty folder.
        int slash = path != null ? path.indexOf('/') : -1;
        return slash > 0 ? path.substring(0, slash) : "";
    }

    private static String readText(InputStream in) throws IOException
    {
        String text = StorageUtils.readText(in);
        // Drop a byte order mark
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static String getString(JSONObject json, String key)
    {
        // isNull is true for a missing key and for JSON null, so both read back as null instead of
        // a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    JSONObject toJson() throws JSONException
    {
        // JSONObject.put with a null value stores no key, so null fields are left out and
        // getString reads them back as null.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("description", description);
        json.put("artworkUrl", artworkUrl);
        json.put("author", author);
        json.put("category", category);
        json.put("className", className);
        // Modes are stored by enum name and read back with valueOf, so renaming a constant makes
        // files saved with the old name fail to load.
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // currentIndex is saved, and fromJson checks it against the loaded tracks; playerState is
        // not saved.
        json.put("currentIndex", currentIndex);
        // The order is written only after a shuffle has made one.
        if (order != null)
        {
            JSONArray orderJson = new JSONArray();
            for (int index : order)
                orderJson.put(index);
            json.put("order", orderJson);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.trackType != null ? item.trackType.name() : null);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.id = getString(json, "id");
        playlist.title = getString(json, "title");
        playlist.folder = getString(json, "folder");
        playlist.description = getString(json, "description");
        playlist.artworkUrl = getString(json, "artworkUrl");
        playlist.author = getString(json, "author");
        playlist.category = getString(json, "category");
        playlist.className = getString(json, "className");
        // repeatMode, shuffleMode and tracks are required: getString and getJSONArray throw
        // JSONException when they are missing.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(getString(track, "uri"), getString(track, "title"), getString(track, "description"), AudioItem.TrackType.fromString(getString(track, "type")));
            item.album = getString(track, "album");
            item.artist = getString(track, "artist");
            item.year = getString(track, "year");
            playlist.items.add(item);
        }
        JSONArray orderJson = json.optJSONArray("order");
        // A saved order whose length differs from the track count is dropped, and in SHUFFLE mode
        // next or previous will make a fresh one.
        if (orderJson != null && orderJson.length() == playlist.items.size())
        {
            playlist.order = new int[orderJson.length()];
            for (int k = 0; k < orderJson.length(); k++)
                playlist.order[k] = orderJson.getInt(k);
        }
        // Runs after the tracks are added so the index is checked against them; an index out of
        // range or missing gives -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Makes a playlist. Builder(Context) takes the tracks from the resource arrays with
     * fromResources, or none when the manager is to expand them. Builder(id, title) is the
     * manager's: addTracks expands each list entry into its tracks.
     */
    public static class Builder
    {
        // The playlist's id; its first segment is the assets folder
        public String path;
        public String title;
        public String description;
        public String artworkUrl;
        public String author;
        public String category;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks from addTracks; build copies them into the playlist.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        // Written on the worker thread, read and cancelled from the main thread
        private volatile boolean running;
        private volatile boolean waiting;
        private volatile boolean cancelled;

        public Builder(Context context)
        {
            // Sets no path, so build gives an id of null and an empty folder, and expand reads
            // list assets with that empty folder.
            setContext(context);
        }

        public Builder(String id, String title)
        {
            // Stores no context; expand reads assets through whatever appContext was last set.
            this.path = id;
            this.title = title;
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            setContext(context);
            Resources resources = context.getResources();
            // All four arrays are read from resources and matched by index; shorter titles,
            // descriptions or types arrays give nulls.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each entry. A list entry (.m3u, .pls or type "playlist") is replaced
         * by the tracks it lists; one that cannot be read adds none. A cancel stops before the
         * next entry.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Set for the whole run and cleared in finally, so isRunning turns false again even
            // when an entry throws something other than IOException.
            running = true;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    String type = at(types, i);
                    if (isDynamic(files[i], type))
                    {
                        try
                        {
                            // The list entry's own title is not used; each expanded track takes
                            // its name from the list text or its location, and shares the entry's
                            // description.
                            expand(files[i], at(descriptions, i), AudioItem.TrackType.fromString(type));
                        }
                        catch (IOException e)
                        {
                            // A list that cannot be read or downloaded is logged and skipped, and
                            // the next entries still run.
                            e.printStackTrace();
                        }
                    }
                    else
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromString(type)));
                }
            }
            finally
            {
                running = false;
            }
            return this;
        }

        /**
         * Adds the tracks of a list file: an asset name inside the folder, or an http(s) URL.
         * Relative names in an asset list are assets beside it; in a remote list they are
         * resolved against its URL. Web addresses are REMOTE tracks, or LIVE ones when the list
         * entry was typed "live".
         */
        private void expand(String file, String description, AudioItem.TrackType type) throws IOException
        {
            // Remote lists are downloaded whatever their type; anything else is read as an asset
            // file.
            boolean remote = AudioItem.isWebAddress(file);
            String text;
            if (remote)
                text = download(file);
            else
            {
                // Builder(id, title) has no context of its own, so this fails when no
                // Builder(Context), isExpandable or loader call has set one.
                if (appContext == null)
                    throw new IOException("No context to read the asset " + file);
                // The asset is looked up inside the folder taken from the builder's path.
                text = readText(appContext.getAssets().open(AudioItem.assetPath(folderOf(path), file)));
            }
            int slash = file.lastIndexOf('/');
            // Directory part of an asset list, kept for relative entries: "lists/radio.m3u" gives
            // "lists/", so the entry "song.mp3" becomes "lists/song.mp3"; remote lists get ""
            // since they use URL resolution instead.
            String listDir = !remote && slash >= 0 ? file.substring(0, slash + 1) : "";
            for (String[] entry : parseList(text))
            {
                String location = entry[0];
                String uri;
                if (AudioItem.isWebAddress(location))
                    uri = location;
                else if (remote)
                    uri = new URL(new URL(file), location).toString();
                else
                    uri = listDir + location;
                // The type follows the resolved uri, not the list: an asset list may still hold
                // web tracks, which become REMOTE, or LIVE when the entry was typed live.
                AudioItem.TrackType itemType = AudioItem.TrackType.ASSET;
                if (AudioItem.isWebAddress(uri))
                    itemType = type == AudioItem.TrackType.LIVE ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE;
                String name = entry[1];
                // With no title in the list the name is the last path segment: "dir/song.mp3"
                // gives "song.mp3".
                if (name == null || name.length() == 0)
                    name = location.substring(location.lastIndexOf('/') + 1);
                tracks.add(new AudioItem(uri, name, description, itemType));
            }
        }

        private String download(String url) throws IOException
        {
            // Cleared in finally once the read ends or fails, so isWaiting covers both connecting
            // and reading.
            waiting = true;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                return readText(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
                waiting = false;
            }
        }

        public Playlist build()
        {
            // Takes the builder's fields as they stand at this call; the builder can be changed
            // and built again.
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = folderOf(path);
            playlist.title = title;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.className = className;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Copies the track references into the playlist's own list, so later addTracks calls
            // do not change this playlist.
            playlist.items.addAll(tracks);
            // An empty playlist keeps -1 as its current index.
            if (!tracks.isEmpty())
                playlist.currentIndex = 0;
            // Shuffled after the current index is set, so track 0 stays current and comes first in
            // the order.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isRunning()
        {
            return running;
        }

        /**
         * True while waiting for a remote list to arrive.
         */
        public boolean isWaiting()
        {
            return waiting;
        }

        public void cancel()
        {
            // A download or expansion already started is not interrupted.
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /**
     * Entries of a .m3u or .pls text as {location, title or null}. A text starting with
     * "[playlist]" is PLS (FileN= and TitleN= lines); otherwise it is M3U, one location a line,
     * with the title from a preceding "#EXTINF:seconds,title" line.
     */
    static List<String[]> parseList(String text)
    {
        ArrayList<String[]> entries = new ArrayList<String[]>();
        // Splits on CRLF, CR or LF, so lists from any platform give the same lines.
        String[] lines = text.split("\r\n|\r|\n");
        // The header is matched after trimming and lowercasing, so "  [Playlist]" also counts as
        // PLS.
        if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]"))
        {
            // First pass collects TitleN values by their number suffix, so titles may come before
            // or after their FileN lines: "Title1=Song" stores "1" -> "Song".
            Map<String, String> titles = new HashMap<String, String>();
            for (String line : lines)
            {
                int eq = line.indexOf('=');
                // Lines with no '=' or with '=' first, such as the header, get an empty key and
                // are skipped.
                String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                if (key.startsWith("title"))
                    titles.put(key.substring(5), line.substring(eq + 1).trim());
            }
            // Second pass adds one entry per FileN line, in file order, with the title of the same
            // suffix or null: "File1=a.mp3" gives {"a.mp3", "Song"}.
            for (String line : lines)
            {
                int eq = line.indexOf('=');
                String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                if (key.startsWith("file"))
                    entries.add(new String[]{line.substring(eq + 1).trim(), titles.get(key.substring(4))});
            }
        }
        else
        {
            // The pending #EXTINF title, waiting for the next location line.
            String title = null;
            for (String line : lines)
            {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8))
                {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:123,My Song" gives "My Song"; with no comma the title is
                    // null.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                }
                else if (!line.startsWith("#"))
                {
                    entries.add(new String[]{line, title});
                    // A title applies to one location only.
                    title = null;
                }
            }
        }
        return entries;
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. The manager
     * cancels a load by setting state to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile because the manager sets CANCELLED from another thread; once CANCELLED, begin
         * and end never change it.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // When the loaded file was saved (its modification time), in ms since 1970
        public long timestamp;
        /**
         * Set by load, or by the constructor for save; the no-argument constructor leaves it null
         * until a load.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when the file
         * is not a saved playlist.
         */
        public void load(Context context, String fileName) throws IOException
        {
            setContext(context);
            File file = context.getFileStreamPath(fileName);
            // Checked before begin, so a missing file never touches the busy count.
            if (!file.exists())
                throw new FileNotFoundException(file.getPath());
            begin(LoaderState.LOADING);
            LoaderState result = LoaderState.FAILED;
            try
            {
                // Recorded before the read, so it is set even when the read then fails or is
                // cancelled.
                timestamp = file.lastModified();
                String text = readText(new FileInputStream(file));
                // A cancel during the read skips parsing; the state stays CANCELLED and playlist
                // keeps its earlier value.
                if (state != LoaderState.CANCELLED)
                {
                    playlist = fromJson(new JSONObject(text));
                    result = LoaderState.DONE;
                }
            }
            catch (JSONException e)
            {
                // A parse error reaches callers as an IOException; end in finally still runs with
                // FAILED.
                throw new IOException(e);
            }
            finally
            {
                // Runs on every path so that busyLoaders drops once for each begin.
                end(result);
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            setContext(context);
            begin(LoaderState.SAVING);
            LoaderState result = LoaderState.FAILED;
            try
            {
                // Serialized before the file is opened, so a JSON error leaves any existing file
                // untouched.
                byte[] data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces the file's contents rather than appending.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
                result = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                end(result);
            }
        }

        /**
         * The loaded playlist, or the one given to be saved.
         */
        public Playlist createPlaylist(Context context)
        {
            // Only stores the context; no loading happens here.
            setContext(context);
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        // A cancel set before or during the work is kept
        private void begin(LoaderState newState)
        {
            synchronized (loaderLock)
            {
                // Counted even when already cancelled, because end always decrements once.
                busyLoaders++;
            }
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        private void end(LoaderState newState)
        {
            if (state != LoaderState.CANCELLED)
                state = newState;
            synchronized (loaderLock)
            {
                busyLoaders--;
                // Wakes every thread in sync so each can recheck the count.
                loaderLock.notifyAll();
            }
        }
    }
}
