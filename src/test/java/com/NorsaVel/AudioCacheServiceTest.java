/*
 * Runs AudioCacheService against a local HTTP server and records its local broadcasts. The server
 * answers every path with SIZE bytes sent in two halves and labels /page as HTML. For /slow.mp3 it
 * pauses between the halves on two latches, so a test can act in the middle of a download. setUp
 * binds the service through PhoneHost and points it at CACHE_FILE. Each test then calls methods or
 * starts action intents, settles the host, and checks the files, states and broadcasts.
 */
package com.NorsaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.NorsaVel.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache as the screens use it: bound, or started with the service's own actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Names are built by appending to these prefixes, as in BROADCAST + "DOWNLOADED".
     */
    private static final String ACTION = "com.exampleapp.AudioCache.action.";
    private static final String BROADCAST = "com.exampleapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.exampleapp.extra.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_FILE = "Audio294521_cache.dat";
    /**
     * The byte count every response declares and sends, so a complete download is exactly 40000
     * bytes.
     */
    private static final int SIZE = 40000;

    /**
     * Filled as the receiver runs on the main looper, and cleared at the end of setUp so each test
     * sees only its own broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    /**
     * Opened by the server once the first half of /slow.mp3 has been sent.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    /**
     * Holds the server before the second half of /slow.mp3, for at most 10 s, until a test or
     * tearDown opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private PhoneHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The full SIZE is declared even while the body is held back, so the client sees a
            // transfer that is still in progress.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (path.equals("/slow.mp3"))
                {
                    streaming.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                // A cancelled download closes the connection, so this write or the wait above may
                // fail; the catch then ends the handler quietly.
                out.write(new byte[SIZE / 2]);
            }
            catch (IOException | InterruptedException e)
            {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new PhoneHost();
        IntentFilter filter = new IntentFilter();
        // Every broadcast kind the tests look at.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);

        // What a screen does once bound
        cache = host.service(AudioCacheService.class);
        cache.changeFile(CACHE_FILE);
        host.settle();
        // Drops what changeFile broadcast, so each test starts with an empty record.
        received.clear();
    }

    @After
    public void tearDown()
    {
        // Opened before stop, so a handler still waiting on /slow.mp3 returns at once.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // Neither the service nor the registered maps outlive the test
        cache.onDestroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService.registerCacheMap(OLD_FILE, null);
    }

    @Test
    public void downloadsTrackIntoCacheFolderAndStartsAutoplay()
    {
        String uri = base + "/song.mp3";
        Intent play = new Intent("com.NorsaVel.test.AUTOPLAY").setPackage(host.app.getPackageName());
        // The service is expected to fire this autoplay PendingIntent once the download ends; the
        // application's broadcast record checks that below.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.startDownload(uri, false, true, autoplay));
        host.settle();

        String path = cache.getCachedPath(uri);
        // states() collapses repeated reports, so this is the exact order of distinct states for
        // the URI.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(SIZE, new File(path).length());
        assertEquals(path, cache.getCachePath(cache.getItem(uri).fileName));
        // The file's grandparent is the public Music folder, so the cache keeps one subfolder
        // there.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new File(path).getParentFile().getParentFile());
        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(play.getAction(), shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, or with no track, the service starts no download and stays in the background
        assertTrue(cache.startDownload(uri, false, false, null));
        host.settle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // An empty URI is refused with false.
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError()
    {
        String uri = base + "/page";
        // Started by action intent rather than by a method call.
        host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.settle();

        assertEquals(CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        // Not even a partial file is left for the rejected answer.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        // The error names the content type the server sent.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException
    {
        String uri = base + "/slow.mp3";
        assertTrue(cache.download(uri));
        host.deliverStarted();
        // Fails if the server does not send the first half within 10 s; once this passes, the
        // download is mid-transfer.
        assertTrue(streaming.await(10, TimeUnit.SECONDS));
        host.deliverStarted();
        assertEquals(CacheState.DOWNLOADING, cache.getItem(uri).state);

        cache.cancelDownload(uri);
        host.deliverStarted();
        // The server is let go only after the cancel, so the cancel always hits a running
        // transfer.
        release.countDown();
        host.settle();

        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        // A cancelled download leaves no file, is not marked cached and is not reported as
        // downloaded.
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFile()
    {
        String uri = base + "/song.mp3";
        String path = download(uri);

        host.app.startService(new Intent(ACTION + "DELETE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.settle();

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // Delete resets the item to READY rather than removing it.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheFileLoadsBack()
    {
        String uri = base + "/song.mp3";
        String path = download(uri);
        // A state other than the default, so the reload below can be seen to restore it.
        cache.setState(uri, CacheState.PLAYING);

        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(CACHE_FILE, last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Only the file still knows the track is cached
        cache.setCached(uri, false);
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();

        assertEquals(CACHE_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The cached flag, the state and the path all come back from the file.
        assertTrue(cache.isCached(uri));
        assertEquals(CacheState.PLAYING, cache.getItem(uri).state);
        assertEquals(path, cache.getCachedPath(uri));
    }

    @Test
    public void mergeFileTakesInOlderCacheFileOnce()
    {
        String kept = base + "/kept.mp3";
        String both = base + "/both.mp3";
        // An older version kept its cache in the screen's own file
        cache.changeFile(OLD_FILE);
        host.settle();
        // Both tracks are downloaded while OLD_FILE is the active file.
        String keptPath = download(kept);
        String oldPath = download(both);
        cache.changeFile(CACHE_FILE);
        host.settle();
        // In a later run only the file is left of it
        AudioCacheService.registerCacheMap(OLD_FILE, null);
        // The same URI downloaded again under CACHE_FILE gets a path different from the one in
        // OLD_FILE.
        String newPath = download(both);
        // At this point only OLD_FILE knows the kept track.
        assertFalse(cache.isCached(kept));

        cache.mergeFile(OLD_FILE);
        host.settle();

        assertEquals(OLD_FILE, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(kept));
        assertEquals(keptPath, cache.getCachedPath(kept));
        // The newer download of the same track wins and the older copy is deleted
        assertEquals(newPath, cache.getCachedPath(both));
        assertTrue(new File(newPath).exists());
        assertFalse(new File(oldPath).exists());
        assertEquals(oldPath, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // The merged file is removed from app storage, so its contents are taken in once.
        assertFalse(host.app.getFileStreamPath(OLD_FILE).exists());

        cache.mergeFile(OLD_FILE);
        // With the file gone, the second merge starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private String download(String uri)
    {
        // Downloads through the method, settles, and asserts the URI is cached before returning
        // its path.
        assertTrue(cache.download(uri));
        host.settle();
        assertTrue(cache.isCached(uri));
        return cache.getCachedPath(uri);
    }

    /**
     * Returns the most recent broadcast with that name, or null when none came.
     */
    private Intent last(String name)
    {
        Intent found = null;
        for (Intent intent : received)
            if (intent.getAction().equals(BROADCAST + name))
                found = intent;
        return found;
    }

    // The states the key passed through, each once in a row
    private List<CacheState> states(String key)
    {
        List<CacheState> states = new ArrayList<>();
        for (Intent intent : received)
        {
            if (!intent.getAction().equals(BROADCAST + "STATUS_CHANGE") || !key.equals(intent.getStringExtra(EXTRA + "FILE")))
                continue;
            CacheState state = CacheState.valueOf(intent.getStringExtra(EXTRA + "STATUS"));
            // Skips a state equal to the one before it, so DOWNLOADING, DOWNLOADING, DOWNLOADED
            // gives two entries.
            if (states.isEmpty() || states.get(states.size() - 1) != state)
                states.add(state);
        }
        return states;
    }
}
