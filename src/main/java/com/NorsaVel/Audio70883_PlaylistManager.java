/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through local broadcasts. Each request first records a status, which
 * setStatus keeps both in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. Loading reads a stored playlist
 * through a loader and may reject it by age. Expanding rebuilds the shared current playlist with
 * tracks taken from string array resources and can chain into a save. A cancel request flags
 * running work from the main thread, and onDestroy stops unfinished loader or builder work.
 */
package com.NorsaVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70883_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service in the process. Successful loads
     * and expansions replace it, and expand and save requests read it; a save before any load or
     * setCurrentPlaylist call passes null and ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile Playlist.Builder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio70883_PlaylistManager() {
        super("Audio70883_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without that
     * extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.NorsaVel.Audio70883.PlaylistManager.action.LOAD", null, context, Audio70883_PlaylistManager.class);

        intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds the file too old, or throws. The
     * cancelled and failed paths set no status, so the status stays at LOADING as set by
     * onHandleIntent. On success it marks FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // The time is taken before load, so the age ignores how long reading took.
                // Example: max age 86,400,000 ms and a timestamp two days back give an age of
                // 172,800,000, which exceeds the limit, so the result is STALE and null.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    return playlist;
                }
                long lastModifiedDate = this.playlistStore.timestamp;
                long age = now - lastModifiedDate;
                // a positive max age rejects saved playlists that are too old or dated in the future
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than a field, so it works from any context even with no
     * running service; with no stored value it gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.NorsaVel.Audio70883.PlaylistManager", Context.MODE_PRIVATE);

        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }

    public static String getActionPrefix() {
        return "com.NorsaVel.Audio70883.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio70883_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the playlist through a new loader, marks SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. An IOException gives ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the saver in the field lets onStartCommand and onDestroy reach it while it runs.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveIntent = new Intent();
                saveIntent.setAction("com.NorsaVel.Audio70883.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");

                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(saveIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit blocks until the value is stored, so a getStatus call made after this returns sees
     * the new status. Every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.NorsaVel.Audio70883.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so each caller sets the failure status first. The filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.NorsaVel.Audio70883.PlaylistManager" + ".broadcast.ERROR");

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.NorsaVel.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.NorsaVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast in this class goes through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only if it is still loading or saving and the status is not
        // SAVING, so an unfinished save is left to run.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isLoading() && !this.playlistStore.isSaving()))) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is still running or waiting is cancelled so it does not outlive the
        // service.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isWaiting())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Resources resources;
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.NorsaVel.Audio70883.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.FILENAME");

            // When the extra is missing, the age limit defaults to one day.
            long maxAge = intent.getLongExtra("com.NorsaVel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist result = loadPlaylist(filename, maxAge);
            // Cancellation wins over the result: even a playlist that loaded is reported as
            // CANCELLED_LOADING, and currentPlaylist is not replaced.
            if (cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (result == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            } else if (result != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = result;
                loadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.PLAYLIST_ID", result.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if ("com.NorsaVel.Audio70883.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the id and metadata used below all come from the same playlist.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist result = null;
            String id = current.id;
            int fileResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typeResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.FILENAME");
            // A non-null empty filename turns saving off. A null filename keeps the extra's value,
            // and a requested save then fails in savePlaylist with ERROR_SAVING.
            boolean savePlaylist = (filename != null && "".equals(filename)) ? false : intent.getBooleanExtra("com.NorsaVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if ((resources = getResources()) != null) {
                // The builder starts from the current id and title and copies description, artwork
                // URL, author and category, so only the tracks come from the four resource arrays
                // passed together to addTracks.
                this.playlistExpander = new Playlist.Builder(current.id, current.title);
                if (this.playlistExpander != null) {
                    String[] fileNames = resources.getStringArray(fileResId);
                    String[] titles = resources.getStringArray(titleResId);
                    String[] descriptions = resources.getStringArray(descrResId);
                    String[] trackTypes = resources.getStringArray(typeResId);
                    this.playlistExpander.description = current.description;
                    this.playlistExpander.artworkUrl = current.artworkUrl;
                    this.playlistExpander.author = current.author;
                    this.playlistExpander.category = current.category;
                    result = this.playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                } else {
                    result = null;
                }
            }
            // A cancel that reached the builder during the build overrides the result and gives
            // CANCELLED_EXPANDING.
            if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers and a later SAVE request
                        // work on the expanded playlist.
                        currentPlaylist = result;
                        expandedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (savePlaylist) {
                        savePlaylist(result, filename);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
        } else if ("com.NorsaVel.Audio70883.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again and checks the playlist and filename itself.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.FILENAME"));
        } else {
            if ("com.NorsaVel.Audio70883.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a CANCEL reaches work already running
        // on the worker thread instead of waiting behind it. The intent still goes to super and is
        // queued, where onHandleIntent ignores it.
        if (intent != null && "com.NorsaVel.Audio70883.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of unfinished work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
