/*
 * Checks the track info dialog of Audio70883. For the live row it reads a SHOUTcast v1 status page
 * from a local HttpServer, for bundled tracks it reads tags through Robolectric's metadata
 * retriever, and ShoutcastInfo.parse is also checked directly. setUp starts the screen once.
 * trackInfo builds the row's context menu, picks its track info item and settles before taking the
 * latest dialog. Tests that serve the live row point its uri at the server's port, and tearDown
 * stops any server still running.
 */
package com.NorsaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The dialog's lines are joined with the platform line separator, so expected texts use it
     * too.
     */
    private static final String BR = System.lineSeparator();
    /**
     * The third row, "Local radio".
     */
    private static final int LIVE_ROW = 2;

    private PhoneHost host;
    private ActivityController<Audio70883> controller;
    private Audio70883 screen;
    private HttpServer server;

    @Before
    public void setUp()
    {
        host = new PhoneHost();
        controller = Robolectric.buildActivity(Audio70883.class).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop(0);
    }

    private RecyclerView list()
    {
        return screen.findViewById(R.id.recycler);
    }

    // The row's context menu, then its track info item, as the window hands it to the screen
    private Dialog trackInfo(int row)
    {
        openTrackInfo(row);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private void openTrackInfo(int row)
    {
        // createContextMenu fills the builder through the row's context menu callbacks. The item
        // is found by its string resource title; if none matches, null is passed on.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); ++i)
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString()))
                info = menu.getItem(i);
        // Called directly, as the window would on a selection, without showing the menu.
        screen.onContextItemSelected(info);
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so assertNull means the block is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // The live row, pointed at a SHOUTcast v1 server on this machine that answers /7.html to a browser only
    private int serveLiveEntry() throws IOException
    {
        // Port 0 takes any free port, read back below to build the row's uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = "<html><body>3,1,9,100,5,128,Band - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            // The answer is 200 only for a User-Agent starting with "Mozilla" and 403 otherwise,
            // so the info shows only if the screen asks as a browser.
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla") ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // The check on the old uri makes sure this is the live row. The item is changed in place,
        // and the lookup is expected to read this same item.
        AudioItem live = ((PlaylistAdapter) list().getAdapter()).getItem(LIVE_ROW);
        assertEquals("http://localhost:8000/", live.uri);
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return LIVE_ROW;
    }

    @Test
    public void liveEntryShowsSongTitleAndServerStatus() throws Exception
    {
        Dialog dialog = trackInfo(serveLiveEntry());
        // Per the expected texts, the fields give 3 listeners, 9 peak, 100 max, 5 unique and 128
        // kbps. The rest, commas included, is the song, shown after the row title and a blank
        // line.
        assertEquals("Local radio" + BR + BR + "Band - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Server is online" + BR + "Listeners: 3 (5 unique)" + BR + "Peak listeners: 9" + BR
                + "Max listeners: 100" + BR + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveEntryWithServerGoneShowsTitleAndDescriptionOnly() throws Exception
    {
        int row = serveLiveEntry();
        // With the server gone the request fails, so only the title and description are shown and
        // the SHOUTcast block is hidden.
        server.stop(0);
        server = null;
        Dialog dialog = trackInfo(row);
        assertEquals("Local radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream on port 8000 of this device", text(dialog, R.id.description_text));
    }

    // The phone's decoder reads these tags from the bundled file
    private static void tagBundledTracks()
    {
        // Every file descriptor data source maps to the key "bundled", so the tags below apply to
        // any bundled asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone, low");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
    }

    @Test
    public void bundledTrackShowsItsTags()
    {
        tagBundledTracks();
        Dialog dialog = trackInfo(0);
        assertEquals("First Bundled Track" + BR + BR + "Tone, low", text(dialog, R.id.title_text));
        // A bundled track reports the server offline with zero listeners, and 705600 bits per
        // second is shown as 705 kbps, truncated after dividing by 1000.
        assertEquals("Server is offline" + BR + "Listeners: 0 (0 unique)" + BR + "Peak listeners: 0" + BR
                + "Max listeners: 0" + BR + "Bitrate: 705 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Tracks listed in the bundled playlist", text(dialog, R.id.description_text));
    }

    @Test
    public void bundledTrackInfoStillShowsWhenTheScreenTurnsDuringTheLookup()
    {
        tagBundledTracks();
        // Without a settle the lookup is still pending and its progress dialog is the last one
        // shown; its id is kept across recreation.
        openTrackInfo(0);
        int progress = shadowOf(screen).getLastShownDialogId();
        screen = controller.recreate().get();
        // The phone brings back the progress dialog before the new screen's playlist has loaded
        screen.showDialog(progress);
        host.settle();
        // The result must still reach the recreated screen's dialog with the title and tags.
        assertEquals("First Bundled Track" + BR + BR + "Tone, low", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void parserKeepsCommasInTitleAndRejectsShortOrMalformedBodies()
    {
        // Everything after the sixth comma is the title. Six fields, a non-number in a numeric
        // field or an empty body all return the shared empty() instance itself, checked by
        // identity.
        assertEquals("A, B, C", ShoutcastInfo.parse("2,1,4,50,3,64,A, B, C").getSongTitle());
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>2,1,4,50,3,64</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("2,1,x,50,3,64,Song"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(""));
    }
}
