/*
 * Main-thread music player service that owns one MediaPlayer and the Playlist it plays from. Start
 * intents drive it; play may first wait for another playlist, which is requested through a
 * PendingIntent and arrives through the static onPlaylistLoaded or onPlaylistExpanded hooks posted
 * to the main handler. startTrack releases the old track, remembering a resume point, and prepares
 * the new one asynchronously. onPrepared, onCompletion and onError move it on. Every state change
 * is copied into the playlist and sent as a local broadcast.
 */
package com.NorsaVel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. The screens bind to it to query and steer it,
 * start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, and follow its local broadcasts.
 * Everything here runs on the main thread; the playlist managers' static hooks post to it.
 */
public class AudioService extends Service
{
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    // Actions
    public static final String ACTION_START = "com.NorsaVel.audio.action.START";
    public static final String ACTION_PLAY = "com.NorsaVel.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.NorsaVel.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.NorsaVel.audio.action.STOP";
    public static final String ACTION_NEXT = "com.NorsaVel.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.NorsaVel.audio.action.PREVIOUS";

    // Local broadcasts, all sent with category DEFAULT
    public static final String BROADCAST_STATE_CHANGED = "com.NorsaVel.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.NorsaVel.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.NorsaVel.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.NorsaVel.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.NorsaVel.broadcast.ERROR";

    // Extras
    public static final String EXTRA_STATE = "com.NorsaVel.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.NorsaVel.extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.NorsaVel.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.NorsaVel.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.NorsaVel.extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = "com.NorsaVel.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.NorsaVel.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.NorsaVel.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.NorsaVel.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.NorsaVel.extra.PLAYLIST_LOAD_INTENT";

    // A playlist manager's error broadcast (after its action prefix) and its status extra
    private static final String MANAGER_BROADCAST_ERROR = "broadcast.ERROR";
    private static final String MANAGER_EXTRA_STATUS = "com.NorsaVel.PlaylistManager.extra.STATUS";

    /**
     * The running instance, for the playlist managers' static hooks. They call from their worker
     * threads, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * While resume is enabled, a PLAY of this track starts where the track last stopped. The
     * service sets it when a track stops part way; the screens reset it to 0 and turn resume off.
     */
    public int resumeIndex = 0;
    private boolean resumeEnabled = true;
    /**
     * releaseTrack records resumeUri and resumePosition; startTrack uses them when the uri and
     * resumeIndex match again.
     */
    private String resumeUri;
    private int resumePosition;

    /**
     * A Handler on the main looper: deliverPlaylist posts here, so the lists handed over from
     * worker threads are applied on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    /**
     * True once the player has prepared the current track, until it is reset. Position, duration,
     * seeking and starting need it.
     */
    private boolean prepared;
    /**
     * Position to seek to once the track is prepared, -1 for none.
     */
    private int seekWhenPrepared = -1;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Only echoed in STATE_CHANGED. Each start or bind intent that carries it replaces it;
     * otherwise the old value stays.
     */
    private int playerType = 0;
    /**
     * stopSelf(lastStartId) in stopPlayback stops the service only if no later start has arrived.
     */
    private int lastStartId;

    // A PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            prepared = true;
            // Only a positive target is sought, because a freshly prepared track is already at 0.
            if (seekWhenPrepared > 0)
                mp.seekTo(seekWhenPrepared);
            seekWhenPrepared = -1;
            // Paused while preparing: it stays paused until the next PLAY
            if (state == PlayerState.Paused)
                return;
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // The track ran to its end, so it keeps no resume point
            prepared = false;
            // The resume point is cleared only when the finished track is the remembered one.
            if (currentItem != null && currentItem.uri != null && currentItem.uri.equals(resumeUri))
                resumeUri = null;

            // ONE_TRACK plays the same track again, ALL_TRACKS wraps, OFF stops after the last
            if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
                startTrack();
            else
                stopPlayback();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // The player is in its error state; only the reset in stopPlayback is asked of it
            prepared = false;
            String title = currentItem != null ? currentItem.title : null;
            stopPlayback();
            broadcastError(title);
            // Handled, so no completion follows
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener()
    {
        @Override
        public void onSeekComplete(MediaPlayer mp)
        {
            // A seek that completes after the track was reset sends no position.
            if (!prepared)
                return;
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            broadcast(intent);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each bind gets its own binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if (intent != null)
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
                handlePlay(intent);
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
            {
                // STOP also cancels a play that is waiting for its playlist, and unregisters that
                // play's error receiver.
                clearPendingPlay();
                stopPlayback();
            }
            else if (ACTION_NEXT.equals(action))
            {
                if (playlist != null && playlist.size() > 0)
                {
                    // The result of next is ignored: startTrack plays whatever item is current
                    // afterwards, even when next did not move.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    startTrack();
                }
            }
            else if (ACTION_PREVIOUS.equals(action))
            {
                if (playlist != null && playlist.size() > 0)
                {
                    playlist.previous();
                    startTrack();
                }
            }
        }
        // The system does not restart the service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
            instance = null;
        // Drops the playlist deliveries already posted, so none of them runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        clearPendingPlay();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        state = PlayerState.Stopped;
        if (playlist != null)
            playlist.playerState = PlayerState.Stopped;
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState()
    {
        return state;
    }

    /**
     * Preparing counts as playing: playback has been asked for and starts once prepared.
     */
    public boolean isPlaying()
    {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track is a remote file or a live stream rather than a bundled file.
     */
    public boolean isStreaming()
    {
        return currentItem != null && (currentItem.trackType == AudioItem.TrackType.REMOTE || currentItem.trackType == AudioItem.TrackType.LIVE);
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean hasCurrentTrack()
    {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /**
     * The track last started, null before any. It stays set after a stop.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title, "" without one.
     */
    public String getNowPlayingText()
    {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    /**
     * Position in ms within the current track, -1 when unknown (no prepared track).
     */
    public int getCurrentPosition()
    {
        // prepared implies that mediaPlayer exists and holds a track, so the position can be read
        // safely.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Length in ms of the current track, -1 when unknown (not prepared, or a live stream).
     */
    public int getDuration()
    {
        if (!prepared)
            return -1;
        int duration = mediaPlayer.getDuration();
        // A live stream may report a length of 0 or less; both become -1.
        return duration > 0 ? duration : -1;
    }

    /**
     * Seeks within the current track; POSITION_CHANGED follows once the seek is done. While the
     * track is still preparing the seek is made once it is prepared.
     */
    public void seekTo(int ms)
    {
        // While stopped, a seek is dropped. While preparing, only the last requested position is
        // kept.
        if (prepared)
            mediaPlayer.seekTo(ms);
        else if (state != PlayerState.Stopped)
            seekWhenPrepared = ms;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the list the service plays from. The playing track carries on; the new list takes
     * the service's state and a list left behind reads as stopped.
     */
    public void setPlaylist(Playlist newList)
    {
        if (newList == playlist)
            return;
        if (playlist != null)
            playlist.playerState = PlayerState.Stopped;
        playlist = newList;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * On until a caller turns it off. See resumeIndex.
     */
    public void setResumeEnabled(boolean enabled)
    {
        resumeEnabled = enabled;
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        deliverPlaylist(loaded);
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        deliverPlaylist(expanded);
    }

    // Hand a new copy of a playlist to the running service, on its thread
    private static void deliverPlaylist(final Playlist newList)
    {
        final AudioService service = instance;
        // With no running service the list is dropped, and nothing is queued for a later one.
        if (service == null || newList == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.playlistArrived(newList);
            }
        });
    }

    // A pending PLAY gets the list it waited for; otherwise a new copy of the list being played
    // replaces it and keeps the current track, found by uri.
    private void playlistArrived(Playlist newList)
    {
        // Example: a PLAY for list "b" at index 2 while "a" is playing waits. When "b" arrives,
        // the service switches to it and plays index 2.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newList.id))
        {
            int index = pendingIndex;
            clearPendingPlay();
            setPlaylist(newList);
            play(index);
        }
        else if (playlist != null && playlist != newList && playlist.isSamePlaylist(newList))
        {
            // When no track has been started, the old list's current item is used instead.
            AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            if (item != null)
            {
                int index = newList.indexOfUri(item.uri);
                // When isValidIndex rejects the found index, newList keeps its own current index.
                if (newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            // The service's list holds the user's current modes
            newList.repeatMode = playlist.repeatMode;
            newList.shuffleMode = playlist.shuffleMode;
            setPlaylist(newList);
        }
    }

    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id, or with the id of the list already held, plays at once
        // from the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // The track is in a list the service does not hold: have that list loaded and play
            // the track when onPlaylistLoaded hands it over. What plays now carries on meanwhile.
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        clearPendingPlay();
        play(index);
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index)
    {
        // A new wait replaces any older one and unregisters the older receiver.
        clearPendingPlay();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);

        // A failed load (or the expand a screen runs after it) reported by that list's manager
        // ends the wait. A failed save does not concern it.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null)
        {
            managerReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent managerIntent)
                {
                    if ("ERROR_SAVING".equals(managerIntent.getStringExtra(MANAGER_EXTRA_STATUS)))
                        return;
                    String title = pendingTitle;
                    clearPendingPlay();
                    broadcastError(title);
                }
            };
            // Matches the manager's error broadcast, prefix + "broadcast.ERROR", in the DEFAULT
            // category that such broadcasts carry.
            IntentFilter filter = new IntentFilter(prefix + MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent, the wait lasts until a list with this id is delivered, or until a
        // STOP or another PLAY clears it.
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // send throws CanceledException when the PendingIntent has been cancelled. The
                // wait then ends with an error broadcast naming the pending title.
                String title = pendingTitle;
                clearPendingPlay();
                broadcastError(title);
            }
        }
    }

    private void clearPendingPlay()
    {
        pendingPlaylistId = null;
        pendingIndex = -1;
        pendingTitle = null;
        // The receiver is registered at most once per wait, and the field is cleared so it is
        // never unregistered twice.
        if (managerReceiver != null)
        {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // Play a track of the current list. An index outside the list, as the play button sends when
    // no row is current, plays the first track.
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: index -1 in a list of 5 plays index 0.
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        // The list's current index moves even when the same track keeps playing, so the list's
        // current row follows this PLAY.
        playlist.setCurrentIndex(index);

        // The service's own track: a paused one carries on, a preparing or playing one is left be
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem))
        {
            if (state == PlayerState.Paused)
            {
                if (prepared)
                {
                    mediaPlayer.start();
                    setState(PlayerState.Playing);
                }
                else
                    setState(PlayerState.Preparing); // onPrepared starts it
            }
            return;
        }
        startTrack();
    }

    private void pause()
    {
        if (state == PlayerState.Playing && prepared)
        {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
        else if (state == PlayerState.Preparing)
            setState(PlayerState.Paused); // onPrepared then holds it
    }

    // Start the playlist's current item from the start (or its resume point)
    private void startTrack()
    {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // releaseTrack reads currentItem to record the old track's resume point, so it must run
        // before currentItem changes below.
        releaseTrack();
        if (item == null)
        {
            // An empty list, or one with no current item, stops playback instead.
            stopPlayback();
            return;
        }
        currentItem = item;

        // These broadcasts go out before preparation, so the screens update even when this track
        // then fails.
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcast(trackIntent);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        // The player is created once, with its listeners, and afterwards reused through reset.
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        }
        try
        {
            if (item.isAsset())
            {
                // A bundled file, inside the playlist's folder of the assets
                AssetFileDescriptor afd = getAssets().openFd(AudioItem.assetPath(playlist.folder, item.uri));
                try
                {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // setDataSource has taken what it needs by the time it returns, so the
                    // descriptor is closed here on every path.
                    afd.close();
                }
            }
            else
            {
                // A remote file or a live stream
                mediaPlayer.setDataSource(item.uri);
            }

            // Example: STOP at 42000 ms records this uri, that position and this index. A later
            // PLAY of the same index, with resume on, then seeks to 42000 once the track is
            // prepared.
            if (resumeEnabled && playlist.getCurrentIndex() == resumeIndex && item.uri != null && item.uri.equals(resumeUri))
                seekWhenPrepared = resumePosition;
            // Preparing is set before prepareAsync, so a PAUSE that arrives during preparation is
            // honoured.
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            stopPlayback();
            broadcastError(item.title);
        }
    }

    // Let go of the current track, remembering where it stopped
    private void releaseTrack()
    {
        // Only a prepared track has a position worth keeping.
        if (prepared && currentItem != null)
        {
            resumeUri = currentItem.uri;
            resumePosition = mediaPlayer.getCurrentPosition();
            if (playlist != null)
                resumeIndex = playlist.indexOf(currentItem);
        }
        if (mediaPlayer != null)
            mediaPlayer.reset();
        prepared = false;
        seekWhenPrepared = -1;
    }

    private void stopPlayback()
    {
        releaseTrack();
        setState(PlayerState.Stopped);
        // Ends the started service unless a newer start came in; bound screens keep it alive
        stopSelf(lastStartId);
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        // This keeps the playlist's playerState the same as the service's state.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String title)
    {
        // A track with a title gets a message naming it; a missing or empty title gets the generic
        // playback error.
        String message = (title != null && title.length() > 0) ? getString(R.string.playback_error_unable_to_play, title) : getString(R.string.playback_error);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries the DEFAULT category, so a receiver's filter must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
