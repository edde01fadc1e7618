/*
 * Robolectric tests for the two playlist manager services, driven through PhoneHost. Each test
 * starts a manager with an action Intent, lets host.settle() run it, and checks the local
 * broadcasts that the receiver registered in setUp collects into received. The helpers build LOAD,
 * SAVE and EXPAND Intents from the action prefixes and the extra-key prefix X. send clears
 * received first and returns the last broadcast. The tests cover a save-and-load round trip,
 * stale, missing and unreadable files, expanding Audio70883's list and saving it, and cancelling
 * an expansion while a local HttpServer holds its first response on a latch.
 */
package com.NorsaVel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix joined to names such as FILENAME or STATUS to form every extra key.
     */
    private static final String X = "com.NorsaVel.PlaylistManager.extra.";
    /**
     * Each action prefix is joined with "action." for requests and "broadcast." for the replies
     * filtered in setUp.
     */
    private static final String A = Audio294521_PlaylistManager.getActionPrefix();
    private static final String B = Audio70883_PlaylistManager.getActionPrefix();
    /**
     * Read through getFileStreamPath, so they name files in the app's private files directory.
     */
    private static final String FILE_A = "Audio294521_playlist.json";
    private static final String FILE_B = "Audio70883_playlist.json";

    /**
     * Replaced in every setUp, giving each test fresh service instances and a fresh
     * LocalBroadcastManager.
     */
    private PhoneHost host;
    /**
     * Filled by the receiver on the main thread; send and expand clear it before starting a
     * service.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only the cancel test sets it; tearDown stops it when set.
     */
    private HttpServer server;

    /** Audio70883's manager with its files array naming remote lists instead (the app ships none). */
    public static class RemoteListManager extends Audio70883_PlaylistManager
    {
        /**
         * Static because PhoneHost, not the test, creates the service instance; it must be set
         * before the EXPAND Intent is delivered.
         */
        static String[] files;

        @Override
        public Resources getResources()
        {
            // Builds a new Resources on each call that swaps only the track-files array; titles,
            // descriptions and types still come from the app's arrays.
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    return id == R.array.Audio70883_track_files ? files : super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp()
    {
        // PhoneHost must come first: its constructor resets LocalBroadcastManager, and a receiver
        // registered before that would hear nothing.
        host = new PhoneHost();
        IntentFilter filter = new IntentFilter();
        // Five broadcast names for each of the two prefixes, ten actions in all.
        for (String prefix : new String[]{A, B})
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
                filter.addAction(prefix + "broadcast." + name);
        // An Intent that carries categories matches only if all of them are listed here; one with
        // no categories matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Local broadcasts reach this receiver through the main looper, which settle
                // idles, so received is complete when settle returns.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop(0);
    }

    private Intent send(Intent intent)
    {
        // Clearing first means the returned broadcast belongs to this Intent; if none was sent,
        // the get below throws IndexOutOfBoundsException.
        received.clear();
        host.app.startService(intent);
        host.settle();
        // The last broadcast is taken because a manager can send more than one, as EXPAND sends
        // EXPANDED and then SAVED.
        return received.get(received.size() - 1);
    }

    private Intent load(long maxAge)
    {
        // A file older than maxAge is refused with status STALE, as the second test shows.
        return send(new Intent(A + "action.LOAD", null, host.app, Audio294521_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE_A).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    // Audio294521.savePlaylist
    private Intent save(Playlist playlist)
    {
        // The SAVE Intent carries only the file name; the list itself reaches the manager through
        // its static current playlist.
        Audio294521_PlaylistManager.setCurrentPlaylist(playlist);
        return send(new Intent(A + "action.SAVE", null, host.app, Audio294521_PlaylistManager.class).putExtra(X + "FILENAME", FILE_A));
    }

    // Audio294521.onCreate's list from resources
    private Playlist screenPlaylist()
    {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio294521/playlist_494820_350134_294521";
        builder = builder.fromResources(host.app, R.array.Audio294521_track_files, R.array.Audio294521_track_titles, R.array.Audio294521_track_descriptions, R.array.Audio294521_track_types);
        // The modes are set after fromResources, so the load test can check they survive the file.
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = Audio294521.class.getName();
        return builder.build();
    }

    // Audio70883.expandPlaylist: seeds the manager with an empty list and sends EXPAND
    private Playlist expand(Class<?> manager)
    {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio70883/playlist_494820_350134_70883";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.className = Audio70883.class.getName();
        // The seed has no tracks; it is returned so tests can check whether the manager replaced
        // it.
        Playlist seed = builder.build();
        Audio70883_PlaylistManager.setCurrentPlaylist(seed);
        received.clear();
        // No settle here: callers choose how the EXPAND Intent is delivered, and the cancel test
        // delivers it by hand.
        host.app.startService(new Intent(B + "action.EXPAND", null, host.app, manager)
                .putExtra(X + "FILES_RES_ID", R.array.Audio70883_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio70883_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio70883_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio70883_track_types)
                .putExtra(X + "FILENAME", FILE_B)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        return seed;
    }

    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction() + (intent.hasExtra(X + "STATUS") ? " " + intent.getStringExtra(X + "STATUS") : ""));
        return actions;
    }

    @Test
    public void savedPlaylistLoadsWithItsTracksAndModes()
    {
        Playlist saved = screenPlaylist();
        // Moving off the first track lets the load check that the current index is restored.
        saved.next(Playlist.AdvanceType.MANUAL);
        assertEquals(A + "broadcast.PLAYLIST_SAVED", save(saved).getAction());
        // Clears the in-memory list so the loaded one can only come from the file.
        Audio294521_PlaylistManager.setCurrentPlaylist(null);

        // A one-day limit for a file written moments earlier.
        Intent result = load(DateUtils.DAY_IN_MILLIS);
        assertEquals(A + "broadcast.PLAYLIST_LOADED", result.getAction());
        assertEquals(saved.id, result.getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio294521_PlaylistManager.getCurrentPlaylist();
        // isIdentical compares the tracks in place and hasSameOrder the shuffled play order; both
        // must survive the file.
        assertTrue(loaded.isIdentical(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(saved.getItem(2).description, loaded.getItem(2).description);
        assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals(asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, "Audio294521"), asList(loaded.shuffleMode, loaded.repeatMode, loaded.folder));
        // After a good load the stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio294521_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void oldMissingOrBrokenFileIsNotLoaded() throws IOException
    {
        save(screenPlaylist());
        File file = host.app.getFileStreamPath(FILE_A);
        // Two days back is twice the one-day limit, so the next load reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        load(DateUtils.DAY_IN_MILLIS);
        assertEquals(asList(A + "broadcast.PLAYLIST_NOT_LOADED STALE"), actions());
        // The service's load intent takes a file of any age
        assertEquals(A + "broadcast.PLAYLIST_LOADED", send(Audio294521_PlaylistManager.createLoadIntent(host.app, FILE_A)).getAction());

        // With the file gone the same load reports NOT_FOUND.
        assertTrue(file.delete());
        load(DateUtils.DAY_IN_MILLIS);
        assertEquals(asList(A + "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), actions());

        // A file that is not a saved list is unreadable; LOADING stays stored in neither manager
        for (File broken : new File[]{file, host.app.getFileStreamPath(FILE_B)})
            try (OutputStream out = new FileOutputStream(broken))
            {
                // Text that is not a saved list, written over both managers' files.
                out.write("<html>".getBytes());
            }
        load(DateUtils.DAY_IN_MILLIS);
        assertEquals(asList(A + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), actions());
        // The other manager fails the same way, and isLoading is then false, so an error leaves no
        // LOADING status behind.
        send(Audio70883_PlaylistManager.createLoadIntent(host.app, FILE_B));
        assertEquals(asList(B + "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), actions());
        assertFalse(Audio70883_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void expandingAudio70883ListsTheM3uTracksAndSavesThem() throws IOException
    {
        // The service plays the seed list, with no screen in front to hand it the expanded one
        AudioService service = host.service(AudioService.class);
        // The service holds the seed before expansion; afterwards assertSame shows the manager
        // handed it the expanded list without a screen.
        service.setPlaylist(expand(Audio70883_PlaylistManager.class));
        host.settle();
        // Expansion broadcasts first; SAVE_AFTER_EXPANDING adds the save broadcast after it.
        assertEquals(asList(B + "broadcast.PLAYLIST_EXPANDED", B + "broadcast.PLAYLIST_SAVED"), actions());
        Playlist expanded = Audio70883_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        assertEquals(expanded.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++)
            tracks.add(expanded.getItem(i).title + " " + expanded.getItemUri(i) + " " + expanded.getItem(i).trackType);
        // The first two entries become bundled assets and the third a live URL.
        assertEquals(asList("First Bundled Track track1.wav ASSET", "Second Bundled Track track2.wav ASSET", "Local radio http://localhost:8000/ LIVE"), tracks);
        // open throws if the asset is absent, so this proves folder plus uri names a bundled file.
        host.app.getAssets().open(expanded.folder + "/" + expanded.getItemUri(1)).close();
        AudioItem live = expanded.getItem(2);
        assertTrue(live.hasShareableUri() && !live.isDownloadable() && !live.isAsset());

        // Reading FILE_B back separately proves the saved file holds the expanded list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE_B);
        assertTrue(loader.createPlaylist(host.app).isIdentical(expanded));
    }

    @Test
    public void cancelStopsAnExpansionBeforeTheNextList() throws Exception
    {
        // asked opens once the server has the first list request; release lets that request be
        // answered.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger laterLists = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.m3u", exchange ->
        {
            asked.countDown();
            try
            {
                // Holds the first response for up to 10 seconds, keeping the expansion inside its
                // first download.
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            respond(exchange, "a.mp3\n");
        });
        server.createContext("/b.m3u", exchange ->
        {
            laterLists.incrementAndGet();
            respond(exchange, "b.mp3\n");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before expanding, because the manager reads the files array when it handles EXPAND.
        RemoteListManager.files = new String[]{base + "/a.m3u", base + "/b.m3u"};

        Playlist seed = expand(RemoteListManager.class);
        RemoteListManager manager = host.service(RemoteListManager.class);
        // The EXPAND Intent is taken from the queue and passed to onStartCommand directly, so
        // expansion begins without settle.
        manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits until the first list is requested, so CANCEL lands while expansion is under way.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // CANCEL goes in before the first response is released, so the manager can stop before
        // asking for the second list.
        manager.onStartCommand(new Intent(B + "action.CANCEL", null, host.app, RemoteListManager.class), 0, 2);
        release.countDown();
        // Lets the cancelled expansion finish and its broadcast arrive.
        host.settle();

        // Only the cancel error arrives; neither EXPANDED nor SAVED is sent.
        assertEquals(asList(B + "broadcast.ERROR CANCELLED_EXPANDING"), actions());
        // The second list is never requested, the seed is still current, and no file is written.
        assertEquals(0, laterLists.get());
        assertSame(seed, Audio70883_PlaylistManager.getCurrentPlaylist());
        assertFalse(host.app.getFileStreamPath(FILE_B).exists());
    }

    private static void respond(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes();
        // The declared length equals the body's bytes, so the response is complete once they are
        // written.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
