/*
 * Runs an audio playlist screen: a list of tracks, a player bar with play, pause, previous, next,
 * seek, shuffle and repeat, and per-track context actions. Playback itself runs in the bound
 * AudioService, and the activity keeps its own playlist matched to the service's through
 * isSamePlaylist checks. Dynamic playlists are loaded, expanded and saved by
 * Audio294521_PlaylistManager, whose local broadcasts swap in a new playlist, and the service's
 * broadcasts drive the player bar. onStart binds the service and registers all receivers, and
 * onStop undoes both, so broadcasts and service calls only take effect between the two. Track
 * info, sound setting and downloads each run as a chain: a context menu choice, then a dialog,
 * permission step or service request, then a callback that finishes the work.
 */
package com.NorsaVel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own track click and
 * context menu listener for PlaylistAdapter, so refreshPlaylistAdapter passes this in all three
 * roles.
 */
public class Audio294521 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    // Track info dialog contents
    int infoScrollY;
    /**
     * Text for the track info dialog, kept in fields so onPrepareDialog can refill the dialog
     * after the activity is recreated; onSaveInstanceState and onCreate carry each one under its
     * own bundle key.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * The item whose info is being looked up; it is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a lookup cut off by
     * recreation starts again.
     */
    AudioItem pendingTrackItem;

    // Show the track info dialog, with shoutcast metadata when there is some
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
    {
        // Both are cleared before anything else so a later onSaveInstanceState stores no pending
        // lookup, and the progress dialog's cancel listener, which checks metadataTask, finds
        // nothing to cancel.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posting to the handler moves the dialog work onto the thread that built the handler,
            // which is the activity's thread since the handler is created in a field initializer,
            // whatever thread called showTrackInfo.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // lookup gets a fresh one from onCreateDialog.
                    Audio294521.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title, album, artist, year, shoutcast, description;
                    // Album, artist and year stay empty on every path here, so onPrepareDialog
                    // hides those three sections.
                    album = artist = year = "";

                    // The check against ShoutcastInfo.empty() uses reference equality, so only
                    // that exact instance or null counts as no metadata; any other result goes to
                    // the branch below.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        // No metadata from the stream
                        title = trackItem.title;
                        // An empty shoutcast string makes onPrepareDialog hide the metadata
                        // section.
                        shoutcast = "";
                        // A live station whose info could not be read becomes lastBadHtml.
                        if (trackItem.trackType.isLive() && Audio294521.this.isNewHtml(trackItem.uri))
                            lastBadHtml = trackItem.uri;
                    }
                    else
                    {
                        // The song title goes below the item title with one blank line between
                        // them, for example item "Radio One" and song "Track B" give "Radio One",
                        // a blank line, then "Track B".
                        String newline = System.getProperty("line.separator");
                        String metaTitle = shoutcastInfo.getSongTitle();
                        // An empty song title from the stream leaves only the item title.
                        if (metaTitle.length() > 0)
                            title = trackItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        else
                            title = trackItem.title;
                        // The metadata text has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate; a
                        // serverStatus of zero counts as offline and any other value as online.
                        shoutcast =
                                Audio294521.this.getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        Audio294521.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                        Audio294521.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                        Audio294521.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                        Audio294521.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Save all info for next configuration
                    infoTitle = title;
                    infoAlbum = album;
                    infoArtist = artist;
                    infoYear = year;
                    infoShoutcast = shoutcast;
                    infoDescription = description = trackItem.description;
                    // The scroll position is reset for new content; only a dialog rebuilt after
                    // recreation restores an earlier position.
                    infoScrollY = 0;

                    // Show the dialog
                    Audio294521.this.showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog from the info fields only while that flag is set.
                    Audio294521.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Tags
    final static String logtag = "Audio";
    /**
     * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them, and
     * showDialog and removeDialog take them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Resource ID for the application name to be used in share text
    int appNameId = -1;

    // Display rotation at creation
    private int lastRotation = -1;

    // Controls
    private TextView trackTitleView;      // TV for setting title
    private TextView currentTimeView;      // TV for setting time
    private TextView totalTimeView;      // TV for setting total
    /**
     * Kept so onStop can cancel the cache sync task and drop the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track info dialog's content, inflated in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Cache services
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheHandle;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set when bindService
     * is called, so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Last configured state
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the track index from the launching intent, or -1 when there is none.
     * autoPlayRequested asks for play from the first track. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first has both a playlist and a service handles them and then clears
     * both.
     */
    private boolean autoPlayRequested;
    /**
     * True when the track resources describe a dynamic playlist; it decides whether onStop saves
     * the list and whether onRestart reloads or expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable in
     * onCreate.
     */
    private boolean needsRefresh;
    /**
     * The text last passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether to replace or blank the title, and it is restored into the title view after
     * recreation.
     */
    private String statusText;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Options menu
    private boolean refreshPending;
    /**
     * The refresh menu item, which is null until the menu is built or when the menu removes it;
     * while it is null, showRefreshItem only sets refreshPending.
     */
    private MenuItem refreshItem;

    // Ringtone features
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    // Stream type to use
    private StreamType streamType = StreamType.STREAM;

    // The currently-displayed playlist
    private Playlist playlist;

    // Handler for posting UI work
    private final Handler handler = new Handler();

    // Track info task
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata lookup returned nothing; isNewHtml uses it to
     * skip a repeat lookup on that stream, and it is carried across recreation.
     */
    volatile String lastBadHtml;

    // Blinker to indicate pause state
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        // Each blinker tick flips the current time view between visible and invisible, so the time
        // blinks while playback is paused.
        @Override
        public void run()
        {
            // currentTimeView is cached lazily by setCurrentTimeText, so ticks before the first
            // time update do nothing.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Whether currently blinking the time indicator
    private boolean blinkState = false;

    // Toast used to show transient messages
    private Toast toast = null;

    // Currently set colors
    private int toolbarColor;
    /**
     * Mostly opaque white in ARGB until applyToolbarColors replaces both from the toolbar theme or
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Shows share item in the action bar
    private boolean shareVisible = false;

    // Pending ringtone set
    private int pendingPermissionRequest = -1;
    /**
     * The sound type (1 to 3) and playlist position of a sound-setting request waiting on a
     * permission dialog or the system settings screen; -1 means none, and every end of that chain
     * resets both.
     */
    private int pendingPosition = -1;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    // Service connection
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the reference it holds can still give null, and
            // later code checks audioService for null.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // Make the play controls reflect the service state
            updatePlayerUi();

            // If we're paused, need to let user know
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                // Start blinking timer indicator
                if (blinker != null)
                    blinker.start();
            }

            // Merge our playlist into the service's playlist (or copy it to the player)
            if (playlist != null && audioService != null)
            {
                // There are three cases. If the service has no playlist or an empty one, it gets
                // ours. If it holds the same playlist, the activity adopts the service's copy, so
                // the list shows the service's position and states. If it holds a different
                // playlist, that list is left untouched.
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0)
                {
                    // Service doesn't have a playlist, so copy this one
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service in this class resets
                    // resumeIndex to 0, and most also turn resume off.
                    audioService.resumeIndex = 0;
                    audioService.setResumeEnabled(false);
                }
                else if (playlist.isSamePlaylist(sPlaylist))
                {
                    // Service's playlist has the same id so we take it
                    playlist = sPlaylist;
                    audioService.resumeIndex = 0;
                    audioService.setResumeEnabled(false);

                    // Show the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter may not exist yet if the playlist is still loading;
                    // refreshPlaylistAdapter then picks up the adopted list later.
                    if (adapter != null)
                        adapter.setPlaylist(sPlaylist);
                }
                // A specific track from the launching intent wins over a plain auto-play request;
                // here playback starts whatever the service is doing, while refreshPlaylistAdapter
                // only starts it when the service is stopped or paused on another list.
                if (autoPlayTrack >= 0)
                {
                    // Play specific track
                    playTrack(autoPlayTrack);
                    // Both auto-play markers are cleared so a later reconnect does not start the
                    // same track again.
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                }
                else if (autoPlayRequested)
                {
                    // Play from the first track
                    playTrack(0);
                    autoPlayRequested = false;
                }
            }

            // Make sure repeat and shuffle icons match
            Audio294521.this.updateShuffleIcon(Audio294521.this.getShuffleMode());
            // The icons are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            Audio294521.this.updateRepeatIcon(Audio294521.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            // This activity always uses this file to store cache info
            audioCacheService.changeFile("audio_cache.dat");

            // Also merge this activity's own cache file
            audioCacheService.mergeFile("Audio294521_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheHandle is dropped together with the bound flag.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Audio service Broadcast Receiver interested in broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingPlaylist needs a connected service that holds this screen's playlist, so
            // broadcasts that arrive before the service connects, or that concern another screen's
            // list, are ignored.
            if (!isPlayingPlaylist())
                return; // ignore broadcasts for other playlists
            if ("com.NorsaVel.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.NorsaVel.extra.STATE");
                // valueOf throws if the state extra is missing or names no PlayerState constant,
                // so the service must send the constant's exact name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    // A new track is being prepared, so the title shows the service's now-playing
                    // text and the seek bar and time go back to zero.
                    case Preparing:
                        if (audioService != null)
                            Audio294521.this.setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlayerUi sets the seek bar maximum and current position and restarts
                    // the once-a-second progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayControls(true); // shows pause icon
                        stopBlinking();
                        break;
                    // A pause shows the play button and starts the blinker on the time display.
                    case Paused:
                        updatePlayControls(false); // shows play icon
                        if (blinker != null)
                            blinker.start();
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset to
                    // the start of the track.
                    case Stopped:
                        // Reset back to start of current track
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio294521.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayControls(false); // shows play icon
                        stopBlinking();
                        // On a stop the title is blanked, unless it already shows the no_track
                        // text, which is left as it is.
                        if (Audio294521.this.statusText != null && !Audio294521.this.statusText.equals(Audio294521.this.getString(R.string.no_track)))
                            Audio294521.this.setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Refresh list so we can see what's going on
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.NorsaVel.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Update with new position
                    int pos = intent.getIntExtra("com.NorsaVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.NorsaVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.NorsaVel.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string. When the service is stopped and
                // the title shows anything other than no_track, the title is blanked instead; for
                // example, stopped with "Song A" showing gives an empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    // Playback stopped
                    if (Audio294521.this.statusText != null && !Audio294521.this.statusText.equals(Audio294521.this.getString(R.string.no_track)))
                        text = "";
                }
                Audio294521.this.setTrackTitle(text);
            }
            else if ("com.NorsaVel.broadcast.ERROR".equals(action))
            {
                // Show error
                String error = intent.getStringExtra("com.NorsaVel.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (error != null)
                    Audio294521.this.setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Update seek bar and time while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The updater reschedules itself every 1000 ms while the service reports playing and
            // stops once playback ends or onStop clears seekBar.
            if (audioService != null && seekBar != null)
            {
                int cur = audioService.getCurrentPosition(); // ms within current item
                // A position of -1 means the service has none to report, and the time then shows
                // 0:00.
                if (cur != -1)
                {
                    seekBar.setProgress(cur);
                    String s = TimeFormat.format(cur);
                    setCurrentTimeText(s);
                }
                else
                {
                    seekBar.setProgress(cur);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Background worker to update cache status
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it without a null check.
         */
        Audio294521 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the files
         * on disk and with the service's play state; the result is a Boolean that is true when any
         * record changed, which tells onPostExecute to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When caching is disabled, every existence check below is false, so items marked
                // downloaded are unmarked and DOWNLOADED states fall back to NONE.
                boolean enabled = CachePrefs.isEnabled();
                boolean startDownloads = CachePrefs.isAutoDownloadEnabled();

                // With the service available the full check runs, including play states; without
                // it only the downloaded flags and DOWNLOADED states are checked.
                if (activity.audioService != null)
                {
                    // Service is available, so check cache against playlist and the current item
                    boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, curItem is the empty item, so no
                    // playlist item counts as current and any stale PLAYING or STREAMING states
                    // are reset.
                    AudioItem curItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // isCancelled is checked for each item, so cancel from onStop ends the loop
                    // early instead of finishing the list.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String itemUriString = playlistItem.uri;
                        boolean isCurrent = playlistItem.isSameAs(curItem);
                        // Items with no cache record skip the checks but can still get a play
                        // state set below if they are the current track.
                        if (activity.audioCacheService.hasItem(itemUriString))
                        {
                            // Get current item info
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUriString);

                            // Make sure downloaded flag matches
                            if (cacheItem.downloaded)
                            {
                                // Should be downloaded
                                boolean exists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                // The record says downloaded but there is no usable file, so the
                                // downloaded flag is cleared.
                                if (!exists)
                                {
                                    activity.audioCacheService.setCached(itemUriString, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Was downloaded; verify the file exists
                                boolean exists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                // The state says DOWNLOADED but the flag is not set: a file on
                                // disk sets the flag, otherwise the state drops to NONE; either
                                // way the record changed.
                                if (exists)
                                    activity.audioCacheService.setCached(itemUriString, true);
                                else
                                    activity.audioCacheService.setState(itemUriString, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // Make sure current item shows an accurate status
                            CacheItem.CacheState state = cacheItem.state;
                            // state was read before any update above, so a queued item starts
                            // downloading only if auto-download is on and the item is downloadable
                            // and not live.
                            if (startDownloads && state == CacheItem.CacheState.QUEUED)
                            {
                                // Start queued download
                                if (playlistItem.isDownloadable() && !playlistItem.trackType.isLive())
                                    activity.audioCacheService.download(playlistItem.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Marked as playing, but only the current track can be
                                if (!servicePlaying || !isCurrent)
                                {
                                    // Only the service's current track of this playlist may show
                                    // as playing or streaming; any other item with that state is
                                    // set to STOPPED.
                                    activity.audioCacheService.setState(itemUriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Keep current track in sync between cache and service
                        if (servicePlaying && isCurrent)
                        {
                            // The current track's state is written on every pass and changed is
                            // set even if the state was already the same, so the list is redrawn
                            // each run while this track plays or is paused.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(itemUriString, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(itemUriString, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                // Paused
                                activity.audioCacheService.setState(itemUriString, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Service is not available, so check cache downloaded flag only
                    int count = activity.playlist.size();
                    // Without the service only the downloaded flag and DOWNLOADED states are
                    // checked; play states stay as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        // Get next URI item from playlist
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String itemUriString = playlistItem.uri;

                        // Quick check of cache
                        if (!activity.audioCacheService.hasItem(itemUriString))
                            continue;

                        // Get current item info
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUriString);

                        // Make sure downloaded flag matches
                        if (cacheItem.downloaded)
                        {
                            // Should be downloaded
                            boolean exists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!exists)
                            {
                                activity.audioCacheService.setCached(itemUriString, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Was downloaded; verify the file exists
                            boolean exists = enabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists(); // i/o
                            if (exists)
                                activity.audioCacheService.setCached(itemUriString, true);
                            else
                                activity.audioCacheService.setState(itemUriString, CacheItem.CacheState.NONE);
                            // As in the branch above, both outcomes count as a change.
                            changed = true;
                        }
                    }
                }
            }

            // The boolean is autoboxed to the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean flag = (Boolean) result;

            // A task cancelled after its background work finished does not touch the views.
            if (isCancelled())
                return;

            // The cast result is unboxed here, and recyclerView may be null if the activity's
            // views are gone.
            if (flag && activity.recyclerView != null)
            {
                // A change was made
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // Look for changes in data set
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            // The saved playlist loaded: it replaces the current list, the user's modes are
            // reapplied, it is reconciled with the service, shown, saved again and handed to the
            // service when the service was playing it.
            if ("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // New playlist was loaded successfully
                // If service is playing, the revised playlist needs to be copied back to it
                boolean servicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save user's desired repeat/shuffle modes
                Playlist.RepeatMode rptMode = Audio294521.this.getRepeatMode();
                // The modes are read before the replacement because the new list carries its own
                // modes; they come from preferences first, so the user's choice overrides what was
                // saved with the list.
                Playlist.ShuffleMode shlMode = Audio294521.this.getShuffleMode();

                // Get fresh copy from manager
                Playlist nextList = Audio294521_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen and service as they were.
                if (nextList != null)
                {
                    // Accept the replacement
                    playlist = nextList;

                    // Apply preferred modes to the new list
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shlMode;

                    // Reconcile playlist with service
                    reconcileWithService(playlist);

                    // Bind to same list with its current position and tracks played
                    refreshPlaylistAdapter();

                    // Update mode icons
                    Audio294521.this.updateShuffleIcon(Audio294521.this.getShuffleMode());
                    Audio294521.this.updateRepeatIcon(Audio294521.this.getRepeatMode());

                    // Save revised playlist for next time
                    Audio294521.this.savePlaylist();

                    // This hands the new list over even when reconcileWithService returned early
                    // for a service holding a different list, as long as the service counted as
                    // playing ours.
                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeIndex = 0;
                    }

                    // Restore progress bar and controls
                    Audio294521.this.updatePlayerUi();
                    // The blinker restarts because the new list may be the one the service has
                    // paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        // Start blinking timer indicator
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Saved playlist was not available, so expand it
                expandPlaylist();
            }
            else if ("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist was expanded
                // If service is playing, the revised playlist needs to be copied back to it
                boolean servicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save user's desired repeat/shuffle modes
                Playlist.RepeatMode rptMode = Audio294521.this.getRepeatMode();
                // Same steps as a load, except that no save is started here, because the expand
                // request asks the manager to save after expanding.
                Playlist.ShuffleMode shlMode = Audio294521.this.getShuffleMode();

                // Get fresh copy from manager
                Playlist nextList = Audio294521_PlaylistManager.getCurrentPlaylist();
                if (nextList != null)
                {
                    // Accept the replacement
                    playlist = nextList;

                    // Apply preferred modes to the new list
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shlMode;

                    // Reconcile playlist with service
                    reconcileWithService(playlist);

                    // Bind to same list with its current position and tracks played
                    refreshPlaylistAdapter();

                    // Update mode icons
                    Audio294521.this.updateShuffleIcon(Audio294521.this.getShuffleMode());
                    Audio294521.this.updateRepeatIcon(Audio294521.this.getRepeatMode());

                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeIndex = 0;
                    }
                }

                // Hide the progress indicator
                Audio294521.this.hideRefreshItem();
            }
            else if ("com.NorsaVel.Audio294521.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        // Only a failed expansion changes the screen, by ending the refresh
                        // progress that expandPlaylist started.
                        case ERROR_EXPANDING:
                            // Expanding failed, so hide the progress indicator
                            Audio294521.this.hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            // A problem occurred trying to load the saved playlist
                            break;
                        case ERROR_SAVING:
                            // A problem occurred trying to save the playlist
                            break;
                    }
                }
            }
        }
    }

    // Replies from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.NorsaVel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.NorsaVel.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The views below are looked up only after super.onCreate has run.
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294521_activity_title);

        // The player controls are inflated from a ViewStub into the layout before any control is
        // looked up.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);

            // If inflation gives no view, the stub is hidden, and every control lookup below then
            // finds nothing and skips it.
            if (musicControlsStub.inflate() == null)
            {
                // Some error occurred
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // UI controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each found button sends its taps to onClick, which tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is assumed present; several methods later call getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once and used for the share text when an item has nothing
        // to describe.
        if (appNameId == -1)
            appNameId = ListeningTextUtils.getAppNameId(this);

        // Whether a track info lookup was pending
        boolean lookupPending = false;
        // The restored values match the keys written in onSaveInstanceState; the key strings must
        // stay the same in both.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the track info lookup was cut off, which changes the
            // playlist load below.
            if (pendingTrackItem != null)
                lookupPending = true;

            // Dialog contents
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown straight away, before the service reconnects.
            if (statusText != null)
                Audio294521.this.setTrackTitle(statusText);

            // Whether to show progress once the refresh item exists
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Whether the refresh item is needed
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Whether playlist is dynamic
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to auto-play
        Intent intent = getIntent();
        if (intent != null)
        {
            // The index of a track to play once both playlist and service are ready, or -1 for
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Not yet requested
        autoPlayRequested = false;

        // Handle playlist construction and how it is displayed
        if (Audio294521_PlaylistManager.isLoading(Audio294521.this))
        {
            // A load already in progress
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio294521_track_types, R.array.Audio294521_track_files);

            // A load is already running, for example after a rotation; none is started and the
            // manager's broadcast delivers the list. The flags are only worked out again on a
            // fresh start, since a recreated activity restored them above.
            if (Audio294521_PlaylistManager.isExpanding(Audio294521.this))
                showRefreshItem();
        }
        else if (Playlist.isExpandable(this, R.array.Audio294521_track_types, R.array.Audio294521_track_files))
        {
            // At least one track is in a dynamic playlist
            playlistExpandable = true;
            needsRefresh = true;
            // The saved list may be one day old at most, but the age passed is 0 while a track
            // info dialog is showing or pending.
            startPlaylistLoad(showingTrackInfo || lookupPending ? 0 : DateUtils.DAY_IN_MILLIS);
        }
        else
        {
            // A fixed playlist is built straight from the four parallel resource arrays and shown
            // at once, with no manager involved.
            playlistExpandable = false;

            // Build the playlist from resources
            Playlist.Builder builder = new Playlist.Builder(this);
            // The same path is used in expandPlaylist, so both ways of building give the same
            // playlist.
            builder.path = "Audio294521/playlist_494820_350134_294521";
            Playlist.Builder resBuilder = builder.fromResources(this, R.array.Audio294521_track_files, R.array.Audio294521_track_titles, R.array.Audio294521_track_descriptions, R.array.Audio294521_track_types);
            resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            // The modes come from the stored preferences, so the new list starts with the user's
            // last choice.
            resBuilder.shuffleMode = getShuffleMode();
            resBuilder.repeatMode = getRepeatMode();
            // The runtime class name is used so a subclass is recorded as itself.
            resBuilder.className = getClass().getName();
            playlist = resBuilder.build();

            // Copy that to adapter for display
            refreshPlaylistAdapter();
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The display's rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply theme colors to the player controls
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title resource as the toolbar.
        return getString(R.string.Audio294521_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The log tag string is also used as the activity type for analytics.
        return logtag;
    }

    /**
     * @return true if custom window color should be set
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // This screen sets no custom window color.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Pending track info lookup
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // lastBadHtml may be null, and a null value restores as null.
        outState.putString("LastBad7Html", lastBadHtml); // note null

        // Display parameters
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only read while the info dialog shows; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sView = trackInfoView.findViewById(R.id.scrollview);
            if (sView != null)
            {
                // Save current position
                infoScrollY = sView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // Dialog contents
        outState.putString("TrackInfoTitle", infoTitle);
        // The dialog text is always saved, so a dialog reopened after recreation shows the same
        // content without a new lookup.
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Whether to show progress once the refresh item exists
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Whether the refresh item is needed
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        // Whether playlist is dynamic
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoration happens in onCreate; this only calls through to super.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets a sound once storage permission is held. soundType is 1 for ringtone, 2 for
     * notification and 3 for alarm, and position is the playlist position. soundType also serves as
     * the permission request code that onRequestPermissionsResult switches on.
     */
    private void ensureStoragePermission(int soundType, int position)
    {
        // Remember which request this is
        pendingPermissionRequest = soundType;
        // Both values are stored before any dialog so the permission result and the
        // settings-screen result can finish the request.
        pendingPosition = position;

        // Writing a sound file needs external storage write permission; only when it is already
        // held is the sound set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain to the user why we need to write to storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When Android asks for an explanation, the user confirms first and the request
                // goes out only on yes.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio294521.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            // No and any other button both drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User changed his mind
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Null out pending request
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // We can set it immediately
            switch (soundType)
            {
                // soundType 1, 2 and 3 map to the ringtone, notification and alarm sound types;
                // any other value sets nothing but still clears the pending request.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Cases 1 to 3 must match the soundType values passed to ensureStoragePermission. The position
     * comes from pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type from ensureStoragePermission, and the position comes
        // from pendingPosition, stored before the request went out.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
            // Codes other than 1 to 3 go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Null out pending request
        pendingPermissionRequest = -1;
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingPosition = -1;
    }

    private boolean canWriteSettings()
    {
        // From API 23 on, changing system sounds needs the user to grant write settings on a
        // system screen; below that the grant comes with install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestWriteSettingsPermission(final int soundType, final int position)
    {
        // Remember which request this is
        pendingPermissionRequest = soundType;
        // Stored so onActivityResult can continue once the user comes back from the settings
        // screen.
        pendingPosition = position;

        // Show confirmation before opening the system settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go request that
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in the URI is fixed in the code, not read from
                        // getPackageName().
                        i.setData(Uri.parse("package:com.NorsaVel"));
                        // Request code 50 is matched in onActivityResult to continue the chain.
                        startActivityForResult(i, 50);
                        break;
                    // No falls through to the default case and drops the request.
                    case DialogInterface.BUTTON_NEGATIVE:

                    default:
                        // Null out pending request
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Null out pending request
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; whether the user granted the permission is checked again
        // with canWriteSettings.
        if (requestCode == 50)
        {
            // With write settings granted, the stored request moves on to the storage permission
            // step, so the order is write settings, then storage, then setAsSound.
            if (canWriteSettings())
            {
                // Continue with the pending request
                if (pendingPermissionRequest != -1 && pendingPosition != -1)
                    ensureStoragePermission(pendingPermissionRequest, pendingPosition);
            }
            else
            {
                // Permission was denied
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Save playback setting
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
    {
        // The screen's list takes the new mode, and choosing shuffle reshuffles it at once.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            // Re-shuffle right now
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Immediately change the service's playlist if available
        Playlist sPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist is only reshuffled when its order differs from ours; when the
        // service holds the very list just shuffled above, it is not shuffled a second time.
        if (sPlaylist != null)
        {
            sPlaylist.shuffleMode = newMode;

            // Reshuffle in service playlist if possible
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sPlaylist.hasSameOrder(playlist)))
                sPlaylist.shuffle();
        }

        updateShuffleIcon(newMode);

        // Save selection
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, and getShuffleMode turns it back with valueOf, so
                // renaming a constant breaks stored values.
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit();
            }
        }

        // A null or empty message shows no toast; the options menu passes null and the toolbar
        // button passes a message.
        if (msg != null && msg.length() > 0)
            Audio294521.this.showToast(msg);
    }

    // Save repeat setting
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
        // Change current playlist indicator if possible
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        // Update icon from that mode
        updateRepeatIcon(newMode);

        // Save selection
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back with valueOf in getRepeatMode.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            Audio294521.this.showToast(msg);
    }

    // Update icon for shuffle
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            // Sequential and unknown modes show the plain shuffle icon in the secondary color;
            // shuffle keeps the current icon and takes the accent color.
            switch (newMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // Update icon for repeat setting
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            // The repeat-one icon marks single-track repeat; off and all share the plain repeat
            // icon, which the color tells apart: secondary for off, accent for all.
            switch (newMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // Show a confirmation dialog
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles yes and no, so each listener tells them apart through its
        // which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Update controls to represent our own play state
    private void updatePlayControls(boolean show)
    {
        // Must be playing our playlist
        show = (show && Audio294521.this.isPlayingPlaylist());

        // Button to start player
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The play and pause buttons are kept opposite, so exactly one of them is visible when
        // both exist.
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Button to pause
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Returns true if html differs from last bad
    private boolean isNewHtml(String rhsHtml)
    {
        // A null uri counts as not new, so a live item with no uri shows its info without a
        // lookup.
        return (rhsHtml != null && !rhsHtml.equals(lastBadHtml));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Make sure we know what stream type to use
        streamType = PodcastPreferences.getStreamType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart, or playTrack, does not bind again while
            // the connection is pending.
            bindRequested = true;
            // The bind intent carries the start action and player type 0, the same player type the
            // play button sends.
            Intent intent = new Intent("com.NorsaVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NorsaVel.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // serviceConnection.onServiceConnected.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioReceiver == null)
        {
            // Each receiver is registered only when it is null; onStop unregisters it and sets it
            // to null, so every start registers it once.
            IntentFilter filter = new IntentFilter("com.NorsaVel.broadcast.STATE_CHANGED");
            filter.addAction("com.NorsaVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorsaVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorsaVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorsaVel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register set ringtone broadcast receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorsaVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorsaVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register playlist manager broadcast receiver
        if (playlistReceiver == null)
        {
            // The filter lists the actions of the playlist manager that this screen handles in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorsaVel.Audio294521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update player UI once the receiver is in place
        updatePlayerUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Remember current position
        savePlaybackState();

        retaining = false;
    }

    // Whether the activity is being retained across a configuration change
    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity hands over a non-configuration instance during a configuration
        // change, and cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Make sure playlist gets saved if necessary
        if (playlistExpandable && !Audio294521_PlaylistManager.isSavingOrExpanding(Audio294521.this))
            savePlaylist();

        // Clean up any cache task
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background thread, and the loop also stops at its
            // next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            bindRequested = false;
        }

        // Unsubscribe from local broadcasts
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached view values
        trackTitleView = null;
        // The cached views are dropped so they are looked up again after a restart; a null seekBar
        // also stops the progress updater at its next run.
        seekBar = null;

        // Do not display a refresh control while we're switched off
        hideRefreshItem();
    }

    // Save list position, playback state and current track for next time
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible, for example during a scroll or with an empty list, and
        // index 0 is stored instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        // Save list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // refreshPlaylistAdapter scrolls back to this index the next time a playlist is
                // shown.
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    // Save current playback state
                    editor.putString("playerState", playlist.playerState.name());
                    // The player state is stored by enum name together with the current track
                    // index.
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load content ad now
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded again into the same layout when the base class asks for a
        // delayed load.
        AdLoader.loadAd(Audio294521.this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            // A metadata lookup still running is cancelled so its callback does not post dialog
            // work for a destroyed activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0)
            return;

        // Play the requested track
        playTrack(position);

        // The event name that sendAnalyticsEvent returns is not used here.
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        // The context menu entries encode the action as the group id and the track position as the
        // item id; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Show item info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Besides being enabled, the ringtone entry needs a cellular radio, the same test
            // setAsSound makes.
            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position set when the menu was built.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Every path through a case that ends in break still reaches the return true
                    // after the switch.
                    if (ringtoneEnabled)
                    {
                        // Set selected audio as a ringtone
                        if (canWriteSettings())
                            ensureStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                        // With write settings granted, the chain starts at the storage permission
                        // step; otherwise it starts at the settings screen, and onActivityResult
                        // continues it.
                        return (true);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        // Set selected audio as a notification sound
                        if (canWriteSettings())
                            ensureStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                        return (true);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        // Set selected audio as an alarm sound
                        if (canWriteSettings())
                            ensureStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                        return (true);
                    }
                    break;
                case 4:
                    // Share item
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Compose message text
                                String text = describeItem(audioItem);
                                // If the item describes as empty text, the app's name is used in
                                // the share text instead.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ListeningTextUtils.getAppName(Audio294521.this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(Audio294521.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Audio294521.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                        {
                            // The chooser is left to the system; a plain text send intent goes to
                            // startActivity.
                            startActivity(shareIntent);
                            return (true);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Prepare for dialog
                            pendingTrackItem = audioItem;
                            // Only pendingTrackItem is set here; onPrepareDialog for the progress
                            // dialog starts the lookup.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download then play: a PLAY intent for this playlist and track is wrapped in a
                // PendingIntent, which the cache service fires when the download is ready.
                case 11:
                    // Download the track and play it when ready
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
                        {
                            // Each PendingIntent gets a new request code from RequestCodes.next,
                            // so a later download does not take over the auto-play intent of an
                            // earlier one.
                            int reqCode = RequestCodes.next();
                            Intent autoPlayIntent = null;
                            PendingIntent autoPlayResponse = null;

                            // Intent the player runs once the download is ready
                            String title = audioItem.title;
                            // The play intent targets AudioService directly because the service
                            // may not be bound when the download finishes.
                            autoPlayIntent = new Intent("com.NorsaVel.audio.action.PLAY", null, Audio294521.this, AudioService.class);
                            autoPlayIntent.putExtra("com.NorsaVel.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.NorsaVel.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                autoPlayIntent.putExtra("com.NorsaVel.extra.PLAYLIST_ID", playlist.id);
                            // The playlist id and manager prefix let the service find this
                            // playlist later without this activity.
                            autoPlayIntent.putExtra("com.NorsaVel.extra.PLAYLIST_MANAGER_PREFIX", Audio294521_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra("com.NorsaVel.extra.TITLE", title);
                            // A load intent for the saved playlist file goes in as its own
                            // PendingIntent so the service can get the playlist manager to reload
                            // the list.
                            Intent response = Audio294521_PlaylistManager.createLoadIntent(this, "Audio294521_playlist.json");
                            autoPlayIntent.putExtra("com.NorsaVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), response, 0));

                            autoPlayResponse = PendingIntent.getService(this, reqCode, autoPlayIntent, 0);
                            if (autoPlayResponse != null)
                            {
                                // With the cache service bound the download starts through a
                                // direct call; otherwise a download action is sent to the cache
                                // service with the same uri and auto-play PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayResponse);
                                }
                                else
                                {
                                    // Ask the cache service to download it
                                    Intent fallbackIntent = new Intent("com.exampleapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    fallbackIntent.putExtra("com.exampleapp.extra.FROM_URI", audioItem.uri);
                                    fallbackIntent.putExtra("com.exampleapp.extra.AUTOPLAY", true);
                                    fallbackIntent.putExtra("com.exampleapp.extra.AUTOPLAY_INTENT", autoPlayResponse);
                                    startService(fallbackIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return (true);
                            }

                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    // Returns true even when the item cannot be downloaded, so the choice is
                    // treated as handled.
                    return (true);
                case 12:
                    // Queue for download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are queued; the direct call is used
                        // when the cache service is bound, and a start request with auto-play off
                        // otherwise.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                                return (true);
                            }
                            else
                            {
                                Intent queueIntent = new Intent("com.exampleapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.exampleapp.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.exampleapp.extra.AUTOPLAY", false);
                                startService(queueIntent);
                                return (true);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return (true);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play the track
                    playTrack(position);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return (true);
                // Pause and stop, below, only act on the service's current item of this same
                // playlist; for any other row the choice is still reported as handled.
                case 16:
                    // Pause current item
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) // is current item
                        {
                            audioService.resumeIndex = 0;
                            audioService.setResumeEnabled(false);
                            // The pause action comes from the service, and the intent targets the
                            // service's own class.
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio294521.this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop current item
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) // is current item
                        {
                            audioService.resumeIndex = 0;
                            audioService.setResumeEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio294521.this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // For the current item the service seeks to the start and the stored progress is
                // zeroed; for any other item only the cache progress is zeroed.
                case 18:
                    // Reset playback position
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) // is current item
                        {
                            audioService.resumeIndex = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            // The rows are redrawn so the reset progress shows.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound the file is deleted through a
                                // direct call; otherwise a delete action with the item's uri goes
                                // to the cache service.
                                audioCacheService.deleteCacheFile(audioItem.uri);
                                return (true);
                            }
                            else
                            {
                                // Send request to service
                                Intent deleteIntent = new Intent("com.exampleapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.exampleapp.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return (true);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not handled here go to the base class.
                    return super.onContextItemSelected(item);
            }
            return (true);
        }
        // A position of -1 is not one of this screen's entries and goes to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The parent activity class names come from a string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent is reachable is decided by the shared static checker using the given
        // style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Show the list
        setContentView(R.layout.audio_main);
    }

    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Load the saved playlist if it is not older than the given age
        Intent intent = new Intent("com.NorsaVel.Audio294521.PlaylistManager.action.LOAD", null, this, Audio294521_PlaylistManager.class);
        // The same file name is used for load, save and expand, so all three work on one stored
        // playlist.
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", "Audio294521_playlist.json");
        // The manager only accepts a saved playlist no older than this age; otherwise it reports
        // not loaded, which leads to expandPlaylist.
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The application context is used so the request does not hold on to this activity.
        Intent intent = new Intent("com.NorsaVel.Audio294521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294521_PlaylistManager.class);

        // A playlist with the fixed path and the current modes is handed to the manager as its
        // current playlist before the expand request starts.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio294521/playlist_494820_350134_294521";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName(); // in case caller is a subclass
        Audio294521_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource array ids go by id, not by content, so the manager reads the arrays
        // itself.
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294521_track_files);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294521_track_titles);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294521_track_descriptions);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294521_track_types);

        // Save after expanding
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", "Audio294521_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress on the refresh item
        showRefreshItem();
    }

    // Reconcile a new playlist with the one the service is using and hand it to the service
    private void reconcileWithService(Playlist newList)
    {
        // Without a service, or with a null list, nothing is reconciled or handed over.
        if (audioService != null && newList != null)
        {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null)
            {
                Playlist.sync();
                // When the service already holds the very list that playlist refers to, no lookup
                // is needed; callers pass playlist itself, so newList is that same list.
                if (!sPlaylist.isIdentical((Object) playlist))
                {
                    // A service playing a different playlist is left alone, and the new list is
                    // not handed to it.
                    if (!sPlaylist.isSamePlaylist(newList))
                        return;

                    // Find the service's current track in the new list
                    int playlistIndex = sPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise that item is searched for in the new list, first
                    // as an item and then by uri. For example, a track that moved from index 3 to
                    // 5 in the new list is found at 5.
                    if (playlistIndex == -1 || !AudioItem.areSame(sPlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            playlistIndex = newList.indexOf(item);
                            if (playlistIndex == -1)
                                playlistIndex = newList.indexOfUri(item.uri);
                        }
                        else
                            playlistIndex = -1;
                    }

                    // Relocate to that track
                    if (newList.isValidIndex(playlistIndex))
                        newList.setCurrentIndex(playlistIndex);
                }

                // Transfer service's playing state to the new playlist
                newList.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or when it held the same playlist; in both
            // cases it receives the new list.
            audioService.setPlaylist(newList);
            audioService.resumeIndex = 0;
        }
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // Show the playlist
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as its three listeners; later lists
            // are swapped in with setPlaylist, so the adapter and its listeners stay.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294521));
        }
        else
        {
            // Point existing adapter to current playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The list scrolls to the index stored by savePlaybackState, or to the top if none was
            // stored.
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }

        // Start requested auto-play
        if (playlist != null && audioService != null)
        {
            // A requested track only plays when the service is stopped, or paused on another list,
            // so music already playing is not interrupted. For example, a service playing another
            // screen's list keeps playing it. The request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                // Start specific track
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayRequested = false;
            }
            else if (autoPlayRequested)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrack(0);
                autoPlayRequested = false;
            }
        }
    }

    // Shuffle setting
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        String response = null;
        if (prefs != null)
            response = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        // valueOf throws on a stored name that matches no constant. Because getString has a
        // default, mode is only null when the preferences are unavailable; only then do the
        // playlist, the service or the sequential default decide.
        Playlist.ShuffleMode mode = response != null ? Playlist.ShuffleMode.valueOf(response) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (mode);
    }

    // Repeat setting
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String response = null;
        if (prefs != null)
            response = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        // Works like getShuffleMode, with OFF as the default.
        Playlist.RepeatMode mode = response != null ? Playlist.RepeatMode.valueOf(response) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return (mode);
    }

    // Generate the share text for an item's title and details
    private String describeItem(AudioItem audioItem)
    {
        String ret = "";
        if (audioItem != null)
        {
            // An item with a title is described by its title and details; an item without a title
            // is described by its uri alone.
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                ret = audioItem.title;
                // Whatever details exist go in brackets, separated by commas. For example, title
                // "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    ret += " (";
                    if (hasAlbum)
                    {
                        ret += album;
                        if (hasArtist)
                            ret += ", " + artist;
                        if (hasYear)
                            ret += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        ret += artist;
                        if (hasYear)
                            ret += ", " + year;
                    }
                    else if (hasYear)
                        ret += year;
                    ret += ")";
                }
                // A shareable uri is added after a space.
                if (audioItem.hasShareableUri())
                {
                    if (ret.length() > 0)
                        ret += " ";
                    ret += audioItem.uri;
                }
            }
            else
            {
                String s = audioItem.uri;
                if (s != null && s.length() > 0)
                    ret = audioItem.uri;
            }
        }
        // The result is always wrapped in the listening_to string, even when the item gives no
        // text.
        return (getString(R.string.listening_to, ret));
    }

    private static String sendAnalyticsEvent()
    {
        // Builds the event name from the lowercased log tag, giving "audio_event".
        return (logtag.toLowerCase() + "_event");
    }

    private void savePlaylist()
    {
        // Save current playlist
        Intent intent = new Intent("com.NorsaVel.Audio294521.PlaylistManager.action.SAVE", null, Audio294521.this, Audio294521_PlaylistManager.class);
        intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", "Audio294521_playlist.json");
        // The list is handed over through the manager's static current playlist before the save
        // request starts, and the manager saves that list.
        Audio294521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Update current play time
    private void setCurrentTimeText(String s)
    {
        // The view is looked up once and cached, so the progress updater does not search the view
        // tree every second.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    // Update total time
    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    // Update track title
    private void setTrackTitle(String text)
    {
        // Update text
        statusText = text;

        // onStop and playTrack clear the cached view, so it is looked up again here.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Stop blinking the time display
    private void stopBlinking()
    {
        // The blinker is only stopped once the time view is cached, and the view is then made
        // visible so it is not left hidden in an off phase.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int typeLabelId;

        // Only the three RingtoneManager types that setAsSound receives are named; any other value
        // throws.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeLabelId);
    }

    private void setAsSound(int position, int ringtoneType)
    {
        // Needs external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The checks run in order: external storage mounted, a playlist, a valid position, not
            // a live stream and, for a ringtone only, a cellular radio. Each failure shows a
            // toast.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else
                    {
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // No ringtone on a device without a cellular radio
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Set as specific type of ringtone with the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService, which replies through SetRingtoneReceiver's
                        // broadcasts.
                        intent.putExtra("com.NorsaVel.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.NorsaVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.NorsaVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void playTrack(int position)
    {
        // Make sure position matches UI
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Make sure we have a valid item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position the adapter does not show plays nothing.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        // Without a service reference only the playlist position changes.
        if (audioItem != null && audioService != null)
        {
            // The screen's playlist replaces whatever the service was playing before the play
            // request starts.
            audioService.setPlaylist(playlist);
            audioService.resumeIndex = 0;
            audioService.setResumeEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio294521.this, audioService.getClass());
            // The track index is sent with the play action so the service plays exactly this row.
            playIntent.putExtra("com.NorsaVel.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Title view is looked up again
            trackTitleView = null;

            // If not connected, do so
            if (!serviceBound)
            {
                // Reached when a service reference remains after onStop cleared the bound flag;
                // binding again with the play intent brings a new connection, which redraws the
                // player bar.
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    // Return true if playlist matches the one the service is using
    private boolean isPlayingPlaylist()
    {
        // The check compares playlist ids, not objects; a copy of the same playlist counts as the
        // same.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater li = LayoutInflater.from(Audio294521.this);
                // The view is inflated with no parent and kept in trackInfoView so onPrepareDialog
                // can fill it each time the dialog shows.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio294521.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not bring back a dialog the user closed.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // No longer showing
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // No longer showing
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Progress dialog while track info is fetched
                ProgressDialog dialog = new ProgressDialog(this);
                // The progress dialog has no fixed duration; it stays until showTrackInfo removes
                // it or the user cancels.
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running lookup, clears the pending item and throws the dialog
                // away; with no task running the dialog is only dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel background task
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            // Trash the dialog as well
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return (dialog);
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The base class prepares the dialog before its content is filled in.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Prevent showing a dialog that is unwanted
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                String sTitle = infoTitle;
                String sAlbum = infoAlbum;
                String sArtist = infoArtist;
                String sYear = infoYear;
                String sShoutcast = infoShoutcast;
                String sDescription = infoDescription;

                // Set title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A track with no title shows the track_has_no_title string.
                if (titleText != null)
                    titleText.setText(sTitle != null && sTitle.length() > 0 ? sTitle : getString(R.string.track_has_no_title));

                // Only show artist if there is one
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text view, and all three are shown
                // or hidden together depending on whether the text is empty; artist, album, year,
                // metadata and description all follow this.
                if (sArtist != null && sArtist.length() > 0)
                {
                    if (artistHead != null)
                        artistHead.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(sArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHead != null)
                        artistHead.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Only show album if there is one
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (sAlbum != null && sAlbum.length() > 0)
                {
                    if (albumHead != null)
                        albumHead.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(sAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHead != null)
                        albumHead.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Only show year if there is one
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (sYear != null && sYear.length() > 0)
                {
                    if (yearHead != null)
                        yearHead.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(sYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHead != null)
                        yearHead.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Only show metadata if there is some
                View shoutHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (sShoutcast != null && sShoutcast.length() > 0)
                {
                    if (shoutHead != null)
                        shoutHead.setVisibility(View.VISIBLE);
                    if (shoutLine != null)
                        shoutLine.setVisibility(View.VISIBLE);
                    if (shoutText != null)
                    {
                        shoutText.setText(sShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutHead != null)
                        shoutHead.setVisibility(View.GONE);
                    if (shoutLine != null)
                        shoutLine.setVisibility(View.GONE);
                    if (shoutText != null)
                        shoutText.setVisibility(View.GONE);
                }

                // Only show description if there is one
                View descHead = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (sDescription != null && sDescription.length() > 0)
                {
                    if (descHead != null)
                        descHead.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null)
                    {
                        descText.setText(sDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once laid out
                        final ScrollView sView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll position can only be restored after the view is laid out, so
                        // the scroll is posted; it is restored only when there is a description.
                        if (sView != null)
                        {
                            sView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHead != null)
                        descHead.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // A track item was selected
                final AudioItem trackItem = pendingTrackItem;
                // With nothing to look up the progress dialog is removed by a post, after
                // onPrepareDialog has returned.
                if (trackItem == null)
                {
                    // Nothing to look up, so dismiss the dialog
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams are checked for stream metadata unless the last lookup on the same
                // uri gave none, in which case the info shows at once without metadata.
                if (trackItem.trackType.isLive())
                {
                    // A live stream; read its metadata unless it was bad before
                    if (isNewHtml(trackItem.uri))
                    {
                        // The item stays in pendingTrackItem while the task runs, so a recreation
                        // in between restarts the lookup.
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(trackItem, info);
                            }
                        };

                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
                        // metadataTask is kept so the progress dialog's cancel and onDestroy can
                        // stop the lookup.
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        // Show info without metadata
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                    break;
                }

                pendingTrackItem = trackItem;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info)
                    {
                        showTrackInfo(trackItem, info);
                    }
                };

                // Assets are read through a file descriptor; any other non-live item is read as a
                // remote URL.
                if (trackItem.isAsset())
                {
                    // An asset
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try
                    {
                        String fileName = trackItem.uri;
                        // A dialog restored after rotation comes before the playlist reloads; the
                        // manager still holds the list that the screen will get.
                        Playlist list = playlist != null ? playlist : Audio294521_PlaylistManager.getCurrentPlaylist();
                        // A playlist folder is put in front of the asset name, for example folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        if (list != null && list.folder != null && !"".equals(list.folder))
                            fileName = list.folder + "/" + fileName;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // On failure no task runs, so both markers are cleared and the info shows
                        // at once without metadata.
                        metadataTask = null;
                        pendingTrackItem = null;

                        // Show info without metadata
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // A URL
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                metadataTask = remoteTask;
                // The remote task gets the item's uri, and its callback opens the info dialog like
                // the other tasks.
                remoteTask.execute(new String[]{trackItem.uri});
                break;
            }
            default:
                break;
        }
    }

    private void applyToolbarColors(int tabColor)
    {
        // -1 means the foreground color comes from the toolbar theme; any other value is taken as
        // the accent color. If the theme attribute is missing, the accent keeps its current value.
        if (tabColor == -1)
        {
            final int themeId = ThemeUtils.getAttrResourceId(Audio294521.this, R.attr.toolbar_theme);
            if (themeId != 0)
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Audio294521.this, themeId));
        }
        else
            accentColor = tabColor;

        // The secondary color starts equal to the accent and is replaced by the theme's secondary
        // shade when the toolbar theme is found.
        secondaryColor = accentColor;
        final int themeId = ThemeUtils.getAttrResourceId(Audio294521.this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio294521.this, themeId), accentColor);

        // Center play button
        ImageView indicatorPlay = (ImageView) Audio294521.this.findViewById(R.id.play);
        // Play, pause, title, time, previous, next and total time use the accent color; shuffle
        // and repeat use the secondary color until their icon updates pick a color by mode.
        if (indicatorPlay != null)
            indicatorPlay.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView indicatorPause = (ImageView) Audio294521.this.findViewById(R.id.pause);
        if (indicatorPause != null)
            indicatorPause.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) Audio294521.this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView timeView = (TextView) Audio294521.this.findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);

        // Recolor other buttons
        ImageView prevView = (ImageView) Audio294521.this.findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) Audio294521.this.findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) Audio294521.this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) Audio294521.this.findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) Audio294521.this.findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);
    }

    /**
     * A primaryColor of -1 leaves the controls' background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
    {
        // Set color
        if (primaryColor != -1)
        {
            // A primaryColor of -1 leaves the controls' background unchanged.
            toolbarColor = primaryColor;
            // The inflated controls keep the id from their own layout, because onCreate set the
            // stub's inflated id to NO_ID.
            LinearLayout musicControls = (LinearLayout) Audio294521.this.findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // The foreground color is passed as the accent color, so -1 there means the colors come
        // from the toolbar theme.
        applyToolbarColors(foregroundColor);
    }

    // Refresh tracks to see if anything has changed
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only dynamic playlists are refreshed on return: a list that was expanded is expanded
        // again, and a saved one is reloaded if no more than a day old.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio294521_PlaylistManager.readStatus(Audio294521.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file; the list position and
        // player state go to the activity's own preferences instead.
        return getSharedPreferences("com.NorsaVel.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item either shows as an always-visible action with its icon, or is removed
        // from the menu.
        if (shareVisible)
        {
            // Show the share item in the action bar
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Refresh item only when the playlist can be refreshed
        if (needsRefresh)
        {
            // The refresh item is kept so show and hide calls can reach it, and a progress request
            // made before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            // Fixed playlists have no refresh item, and refreshItem stays null.
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    // Check the current shuffle and repeat settings before showing menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than sequential checks the shuffle-on item.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat off is the default check; one-track and all-tracks pick their own items.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean didSelectOption = false;
        switch (item.getItemId())
        {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio294521.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSelectOption = true;
                break;
            case R.id.shuffle_mode_on:
                // didSelectOption stays false for the shuffle items, so they are also passed to
                // the base class.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // set playlist, preferences
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // set playlist, preferences
                break;
            case R.id.repeat_mode_all:
                // The repeat items only change the mode when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // set playlist, preferences
                    didSelectOption = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // set playlist, preferences
                    didSelectOption = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null); // set playlist, preferences
                    didSelectOption = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio294521.this, audioService.getClass());
                    startService(stopIntent);
                }
                didSelectOption = true;
                break;
            // The list position is saved before the expand, because the new list is scrolled back
            // to that index when it is shown.
            case R.id.refresh:
                // Save current position and expand the playlist again
                savePlaybackState();
                expandPlaylist();

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                didSelectOption = true;
                break;
            case R.id.share:
                // Get current title and description (if there is one)
                String text = "";

                // Share text is taken from the service's current track when there is one,
                // otherwise from this screen's current item, and otherwise from the app name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // Describe what the service is playing
                    String s = audioService.getNowPlayingText();
                    // The now-playing text is left out when it is just the no_track string, so a
                    // stopped player shares only the link, if any.
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, s);

                    // Add the link of the current item
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Describe the current entry of our playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }

                // Fall back to the app name
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ListeningTextUtils.getAppName(Audio294521.this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                didSelectOption = true;
                break;
        }
        // Items not handled here go to the base class.
        return (didSelectOption ? true : super.onOptionsItemSelected(item));
    }

    // Hide the refresh progress
    private void hideRefreshItem()
    {
        // Collapsing the action view ends the refresh progress; with no item yet, only the pending
        // flag is cleared.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    // Show the refresh progress, or remember to once the item exists
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            // With the item present the progress shows at once; otherwise onCreateOptionsMenu
            // shows it once the item exists.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    // Update screen with play progress info and widget state
    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call, which restores the field after onStop cleared
        // it; without one nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Make sure we are playing the list that is currently shown onscreen
        if (audioService == null || !isPlayingPlaylist())
        {
            // Reset to default state
            if (seekBar != null)
            {
                // When the service is not playing this playlist, the whole bar goes to its idle
                // state: seek disabled, times at 0:00, the no_track title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
            }
            updatePlayControls(false); // shows play icon
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Refresh list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        // Update main text and seekBar to reflect current state
        if (audioService.hasCurrentTrack())
        {
            // Update view to most recent position and duration
            int duration = audioService.getDuration(); // ms
            // The maximum is the duration in milliseconds, so positions in milliseconds map
            // straight onto the bar; for example a three-minute track gives 180000.
            seekBar.setMax(duration);
            // The title is only replaced when it is unset or shows the no_track string, so error
            // text or blank text set by a broadcast stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int cur = audioService.getCurrentPosition(); // ms within current item
            String s;
            if (cur != -1)
            {
                seekBar.setProgress(cur);
                s = TimeFormat.format(cur);
            }
            else
            {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);
            duration = audioService.getDuration();
            // A duration of -1 means none is known, and the total time shows 0:00.
            s = duration == -1 ? "0:00" : TimeFormat.format(duration);
            setTotalTimeText(s);

            // Keep the progress updating
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            // With no current track only the progress is reset, and the maximum stays as it was.
            seekBar.setProgress(0); // leave max unchanged
        }

        // Set listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar arg0, int position, boolean fromUser)
            {
                // Only user drags seek, so the updater's own setProgress calls do not send seeks
                // back to the service.
                if (fromUser && audioService != null)
                {
                    // The service only seeks when it plays this playlist, but the time text
                    // follows the drag either way.
                    if (Audio294521.this.isPlayingPlaylist())
                        audioService.seekTo(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0)
            {
            }
        });

        // Set paused or playing control
        updatePlayControls(audioService.isPlaying()); // shows play or pause icon
    }

    // Media buttons
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands this screen's playlist to the service and starts the current index, or 0 when
        // there is no playlist.
        if (id == R.id.play)
        {
            // If service is null, we can't even start it now
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumeIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio294521.this, audioService.getClass());
                playIntent.putExtra("com.NorsaVel.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.NorsaVel.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause && audioService != null)
        {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio294521.this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (id == R.id.stop && audioService != null)
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio294521.this, audioService.getClass());
            startService(stopIntent);
        }
        else if (id == R.id.prev)
        {
            // Previous in service playlist or in our own
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio294521.this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Select previous one in our own playlist
                playlist.previous();

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio294521.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Select next one in service playlist or in our own
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio294521.this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // Select next one in own play list
                playlist.next(Playlist.AdvanceType.MANUAL);

                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(Audio294521.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle the repeat mode and save it
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves repeat through off, one track, all tracks and back to off, with a
            // toast for each step.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    }

    // Show a short message, reusing one toast
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasCellularRadio()
    {
        boolean hasCellular = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a radio; only a phone type of NONE makes
        // this false.
        if (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
            hasCellular = true;
        return (hasCellular);
    }
}
