/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static readStatus helpers without binding to the service. The loaded or expanded
 * playlist is kept in a static field that getCurrentPlaylist and setCurrentPlaylist also reach.
 * CANCEL is handled on the main thread in onStartCommand, which flags the running loader or
 * builder and stops the service.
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

public class Audio294521_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value persisted by setStatus; the broadcasts read it to report the status
     * name.
     */
    private volatile PlaylistStatus status;
    
    public Audio294521_PlaylistManager() {
        super("Audio294521_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the freshness check in
     * loadPlaylist; a LOAD intent without that extra defaults to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.NorsaVel.Audio294521.PlaylistManager.action.LOAD", null, context, Audio294521_PlaylistManager.class);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when a load completes and is fresh; if the loader ends cancelled
     * or failed it returns null without touching the status, which stays at LOADING for
     * onHandleIntent to report.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is sampled before loading, so the age is measured from when the load began.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                final long age = currentTimeMillis - this.loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale; with maxAgeMillis
                // set to one day, a file saved 25 hours earlier yields STALE and null.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent stores the playlist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.NorsaVel.Audio294521.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "com.NorsaVel.Audio294521.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio294521_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, a null or empty file name, or an IOException from the loader all end in
     * ERROR_SAVING with an error broadcast; only success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * commit writes synchronously before returning, so the stored status matches the field before
     * any following broadcast, and readers in other components see the latest step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.NorsaVel.Audio294521.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers must call setStatus first; the file name and
     * playlist id extras are only added when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.NorsaVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio294521_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading, so callers waiting for a load also wait during an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not flagged as cancelled while the status is SAVING, so a save in progress
        // when the service is destroyed is left to run.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isWaiting())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.NorsaVel.Audio294521.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.FILENAME");
                // Without this extra, a loaded playlist older than one day is rejected as stale;
                // createLoadIntent passes 0 to skip that check.
                final long maxAgeMillis = intent.getLongExtra("com.NorsaVel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through the error broadcast instead of PLAYLIST_NOT_LOADED.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // The not-loaded broadcast carries whatever status loadPlaylist left behind:
                // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without an
                // exception.
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    Audio294521_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            }
            else {
                // Expansion rebuilds the current playlist with its id, title and metadata, plus
                // tracks from four parallel string-array resources named by the intent extras.
                if ("com.NorsaVel.Audio294521.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist currentPlaylist = Audio294521_PlaylistManager.currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if (currentPlaylist != null) {
                        final String playlistId = currentPlaylist.id;
                        final int filesResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.NorsaVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String fileName = intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.FILENAME");
                        // "".equals(null) is false, so a null file name with the save flag set
                        // still triggers savePlaylist, which then ends in ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.NorsaVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, currentPlaylist.id);
                            return;
                        }
                        else {
                            final Resources resources = this.getResources();
                            if (currentPlaylist != null && resources != null) {
                                this.expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                                if (this.expander != null) {
                                    // Each resource id must name a string array; the default 0
                                    // does not resolve, and getStringArray throws
                                    // Resources.NotFoundException for it.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.artworkUrl = currentPlaylist.artworkUrl;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.category = currentPlaylist.category;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancel that arrives while the builder runs takes precedence over its
                        // result.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }
                        if (expandedPlaylist == null) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The status and AudioService are updated before the shared playlist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio294521_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.NorsaVel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast and moves the status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                }
                else if ("com.NorsaVel.Audio294521.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves the shared playlist; the status reaches SAVING here even when
                    // savePlaylist then rejects its arguments.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audio294521_PlaylistManager.currentPlaylist, intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.FILENAME"));
                }
                // CANCEL is acted on in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
        // cancel can reach work already in progress; the volatile fields make the change visible
        // to the worker thread.
        if (intent != null && "com.NorsaVel.Audio294521.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy; the CANCEL intent is still passed to super, and
            // onHandleIntent has no branch for it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
