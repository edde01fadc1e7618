/*
 * Drives AudioService and the Audio294521 screen under Robolectric, with ShadowMediaPlayer
 * supplying track durations, errors and preparation delays. Each test clicks views, starts the
 * service with action intents through send, or calls service methods. It then advances the main
 * looper with settle or idle, so that preparation, completion and blink events fire. A receiver
 * turns every local broadcast into the tracks and heard lists that most assertions compare
 * against. tones builds playlists from the bundled tone files.
 */
package com.NorsaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The track length the shadow player reports; the completion tests idle in multiples of it.
     */
    private static final int DURATION = PhoneHost.TRACK_DURATION;

    private PhoneHost host;
    private AudioService service;
    private HttpServer server;
    // TRACK_CHANGED indexes, and every broadcast as "NAME value"
    private final List<Integer> tracks = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new PhoneHost();
        service = host.service(AudioService.class);
        // As the screens leave it
        service.setResumeEnabled(false);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The part of the action after its last dot, such as STATE_CHANGED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (intent.hasExtra(AudioService.EXTRA_TRACK_INDEX))
                    tracks.add(intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -9));
                // A seek position wins, then the state, then the error message. The -9 defaults
                // are never used, because each int read follows a hasExtra check.
                String value = intent.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? "" + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -9)
                        : intent.getStringExtra(intent.hasExtra(AudioService.EXTRA_STATE) ? AudioService.EXTRA_STATE : AudioService.EXTRA_ERROR_MESSAGE);
                heard.add(name + " " + value);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Only the error case starts a server.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void tapOnARowPlaysItAndTheControlsSteerIt()
    {
        Audio294521 screen = Robolectric.buildActivity(Audio294521.class).setup().get();
        host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Child 1 is the list's second row, the track titled Noon Tone.
        list.getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Noon Tone", service.getNowPlayingText());
        assertEquals("Noon Tone", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Pause and play swap visibility, so only one of them shows at a time.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Paused: the time blinks until play carries on from the same place
        idle(1000);
        // The second of playback lets the position reach 1000, which the resume check below relies
        // on.
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, the time view toggles every 500 ms, so one step flips it and a second step
        // restores it.
        idle(500);
        assertTrue(time.getVisibility() != shown);
        idle(500);
        assertEquals(shown, time.getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getCurrentPosition() >= 1000);
        // Pausing and resuming broadcast no new track index.
        assertEquals("[1]", tracks.toString());

        click(screen, R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Next and then two prevs go from 1 to 2 to 1 to 0.
        assertEquals("[1, 2, 1, 0]", tracks.toString());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopped reports position -1, which the screen shows as 0:00.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void completionFollowsTheRepeatMode()
    {
        // Over 3.5 track lengths: OFF from 0 plays 0, 1, 2 and stops at 3; ONE_TRACK from 1
        // restarts at lengths 1, 2 and 3; ALL_TRACKS from 1 wraps from 2 to 0.
        assertEquals("[0, 1, 2] Stopped", playThrough(Playlist.RepeatMode.OFF));
        assertEquals("[1, 1, 1, 1] Playing", playThrough(Playlist.RepeatMode.ONE_TRACK));
        assertEquals("[1, 2, 0, 1] Playing", playThrough(Playlist.RepeatMode.ALL_TRACKS));
    }

    private String playThrough(Playlist.RepeatMode mode)
    {
        // Index -1 sends no track extra; stopping first clears the state the previous mode left.
        send(service.getStopAction(), -1);
        Playlist list = tones("repeat", 3);
        list.repeatMode = mode;
        service.setPlaylist(list);
        // Cleared after setPlaylist, so only the broadcasts of this play count.
        tracks.clear();
        send(service.getPlayAction(), mode == Playlist.RepeatMode.OFF ? 0 : 1);
        idle(DURATION * 7 / 2);
        return tracks + " " + service.getState();
    }

    @Test
    public void completionFollowsTheShuffleOrder()
    {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio294521/shuffled";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist list = tones(builder, 8);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // 8.5 lengths: the first track plus 8 completions give 9 entries.
        idle(DURATION * 8 + DURATION / 2);

        // The list's own play order, walked again from the same track
        List<Integer> order = new ArrayList<>();
        order.add(list.getCurrentIndex());
        // After playback the list's index is at the ninth entry. Eight MANUAL steps from there
        // must rebuild the same 9 entries, so the shuffle order repeats after 8 tracks.
        for (int k = 0; k < 8; ++k)
        {
            list.next(Playlist.AdvanceType.MANUAL);
            order.add(list.getCurrentIndex());
        }
        assertEquals(order, tracks);
        // Eight distinct indexes in nine entries means every track played, and only the first and
        // last entries are equal.
        assertEquals(8, new HashSet<>(tracks).size());
    }

    @Test
    public void aPlayerErrorStopsAndIsReported() throws IOException
    {
        // The server has no handlers and only provides a live local address for the track URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Setting the first URL as the data source throws, so play fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "refused.mp3"), new IOException("refused"));
        final DataSource breaks = DataSource.toDataSource(base + "breaks.mp3");
        final MediaInfo breaking = new MediaInfo(DURATION, 0);
        // The second track fails 1000 ms into playback with an I/O error.
        breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Every other source plays normally with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(breaks) ? breaking : new MediaInfo(DURATION, 0));
        service.setPlaylist(new Playlist.Builder("Audio294521/remote", "Remote").addTracks(new String[] {base + "refused.mp3", base + "breaks.mp3"},
                new String[] {"Refused", "Breaks"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build());

        send(service.getPlayAction(), 0);
        // A track that cannot be opened leaves the player Stopped, and the error names the track's
        // title.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("ERROR Unable to play Refused", heard.get(heard.size() - 1));

        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // A remote track counts as streaming.
        assertTrue(service.isStreaming());
        heard.clear();
        idle(DURATION);
        // The scheduled error gives exactly a stop broadcast and then an error broadcast, with
        // nothing between them.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Breaks]", heard.toString());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seekReportsTheNewPosition()
    {
        service.setPlaylist(tones("seek", 3));
        send(service.getPlayAction(), 0);
        service.seekTo(2500);
        host.settle();
        // The position broadcast carries the seek target.
        assertEquals("POSITION_CHANGED 2500", heard.get(heard.size() - 1));
    }

    @Test
    public void aSeekAndAPauseWhilePreparingHoldOncePrepared()
    {
        // A 100 ms preparation delay keeps the first track in Preparing after send.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 100));
        service.setPlaylist(tones("slow", 3));
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        service.seekTo(1000);
        send(service.getPauseAction(), -1);
        // 200 ms covers the delay, after which the held seek and pause take effect.
        idle(200);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(1000, service.getCurrentPosition());
        assertTrue(heard.contains("POSITION_CHANGED 1000"));

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Resuming the same track sends no second index.
        assertEquals("[0]", tracks.toString());
    }

    @Test
    public void aNewCopyOfThePlayingListKeepsItsTrack() throws InterruptedException
    {
        Playlist old = tones("copied", 3);
        old.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(old);
        send(service.getPlayAction(), 2);
        final Playlist copy = tones("copied", 3);
        // Called off the main thread; join makes sure the call has returned before settle runs the
        // main looper.
        Thread worker = new Thread(() -> AudioService.onPlaylistExpanded(copy));
        worker.start();
        worker.join();
        host.settle();

        // The copy with the same path replaces the held list and takes over its index, repeat mode
        // and player state, while the old list is left Stopped.
        assertSame(copy, service.getPlaylist());
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(AudioService.PlayerState.Playing, copy.playerState);
        assertEquals(AudioService.PlayerState.Stopped, old.playerState);
        assertEquals("[2]", tracks.toString());
    }

    @Test
    public void playForAListNotHeldLoadsThatListThenPlays() throws IOException
    {
        Playlist saved = tones("playlist_494820_350134_294521", 3);
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio294521_playlist.json");
        // The service holds a different list, so the id in the play intent matches nothing it has.
        service.setPlaylist(tones("other", 3));

        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio294521_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "Tone 2");
        Intent load = Audio294521_PlaylistManager.createLoadIntent(host.app, "Audio294521_playlist.json");
        // Since the list is not held, the service is given this load intent to fire, with request
        // code 1 and no flags.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(play);
        host.settle();

        Playlist playing = service.getPlaylist();
        // A new instance loaded from the file, not the saved object, with the same id.
        assertNotSame(saved, playing);
        assertEquals(saved.id, playing.id);
        assertEquals(2, playing.getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, playing.playerState);
        assertEquals("[2]", tracks.toString());
    }

    @Test
    public void timeFormatShowsMinutesThenHours()
    {
        assertEquals("0:00", TimeFormat.format(-5));
        // Boundaries: 999 ms is still 0 s, 3599999 is the last value without hours and 3600000 the
        // first one with them.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:01:05", TimeFormat.format(36065000));
    }

    // Tracks "Tone i" on the screen's bundled files
    private Playlist tones(String name, int n)
    {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio294521/" + name;
        return tones(builder, n);
    }

    private static Playlist tones(Playlist.Builder builder, int n)
    {
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; ++i)
        {
            // File names cycle through song1, song2 and song3, so i = 4 uses song2.wav.
            files[i] = "song" + (i % 3 + 1) + ".wav";
            titles[i] = "Tone " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, descriptions, types).build();
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative index leaves out the extra, as stop and pause need.
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        host.app.startService(intent);
        host.settle();
    }

    private void click(Audio294521 screen, int id)
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private static String text(Audio294521 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long ms)
    {
        // Moves the paused main looper clock forward by ms and runs everything that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
