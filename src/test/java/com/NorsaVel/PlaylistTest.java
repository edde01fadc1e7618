/*
 * Unit tests for Playlist and AudioItem under Robolectric. They cover play order and repeat modes
 * for each shuffle mode; the isIdentical, isSamePlaylist and hasSameOrder checks and lookup by
 * uri; an AudioItem round trip through a Parcel; and isExpandable on the two resource lists. The
 * playlist helper builds a list whose file names serve as uris, titles and descriptions, all of
 * type "asset".
 */
package com.NorsaVel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist playlist(String id, String... files)
    {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // File names double as titles and descriptions, so tracks differ only by name.
        return new Playlist.Builder(id, "Tones").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndRepeatMode()
    {
        // A fresh four-track list for each shuffle mode.
        for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values())
        {
            Playlist p = playlist("p", "a", "b", "c", "d");
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // After shuffling, the current track keeps its index, here 2.
                p.setCurrentIndex(2);
                p.shuffle();
                assertEquals(2, p.getCurrentIndex());
            }
            List<Integer> order = new ArrayList<>();
            // Four MANUAL steps over four tracks record the visit order and wrap back to the
            // start.
            for (int i = 0; i < 4; i++)
            {
                order.add(p.getCurrentIndex());
                assertTrue(p.next(Playlist.AdvanceType.MANUAL));
            }
            // Back on the first track after four steps, having visited each track once.
            assertEquals(order.get(0).intValue(), p.getCurrentIndex());
            assertEquals(4, new HashSet<>(order).size());
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                assertEquals(asList(0, 1, 2, 3), order);

            // previous from the first track goes to the last one in play order.
            assertTrue(p.previous());
            assertEquals(order.get(3).intValue(), p.getCurrentIndex());
            // With the builder's default repeat mode, AUTOMATIC at the last track fails and stays
            // put.
            assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
            assertEquals(order.get(3).intValue(), p.getCurrentIndex());

            p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // ONE_TRACK makes AUTOMATIC replay the same track, while MANUAL still moves on,
            // wrapping to the first.
            assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
            assertEquals(order.get(3).intValue(), p.getCurrentIndex());
            assertTrue(p.next(Playlist.AdvanceType.MANUAL));
            assertEquals(order.get(0).intValue(), p.getCurrentIndex());

            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Back to the last track, so the next step must wrap.
            p.previous();
            // ALL_TRACKS makes AUTOMATIC wrap from the last track to the first and then go on to
            // the second.
            assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
            assertEquals(order.get(0).intValue(), p.getCurrentIndex());
            p.next(Playlist.AdvanceType.AUTOMATIC);
            assertEquals(order.get(1).intValue(), p.getCurrentIndex());
        }
    }

    @Test
    public void identicalMeansSameTracksInPlaceAndSameOrderMeansSamePlayOrder()
    {
        Playlist p = playlist("p", "a", "b");
        Playlist q = playlist("p", "a", "b");
        Playlist reversed = playlist("p", "b", "a");
        // Same id and the same files in place make lists identical; a different id, an extra track
        // or a swapped order do not.
        assertTrue(p.isIdentical(q));
        assertFalse(p.isIdentical(playlist("other", "a", "b")));
        assertFalse(p.isIdentical(playlist("p", "a", "b", "c")));
        assertFalse(p.isIdentical(reversed));
        // isSamePlaylist still accepts the same id with its tracks reordered.
        assertTrue(p.isSamePlaylist(reversed));

        assertTrue(p.hasSameOrder(q));
        assertFalse(p.hasSameOrder(reversed));
        // The current track leads a new shuffle: q now plays b, a
        q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        q.setCurrentIndex(1);
        q.shuffle();
        // After the shuffle q's play order matches reversed, yet its tracks in place still match
        // p.
        assertFalse(p.hasSameOrder(q));
        assertTrue(reversed.hasSameOrder(q));
        assertTrue(p.isIdentical(q));

        // The screens look a track up by uri when its title changed
        AudioItem renamed = new AudioItem("b", "B side", "b", AudioItem.TrackType.ASSET);
        // indexOf misses because the title differs; indexOfUri finds the track by uri alone, and
        // -1 means no match.
        assertEquals(-1, p.indexOf(renamed));
        assertEquals(1, p.indexOfUri(renamed.uri));
        assertEquals(-1, p.indexOfUri("c"));
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        // A LIVE item with the optional album, artist and year set, so every field is checked.
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Radio", "Talk", AudioItem.TrackType.LIVE);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class, so readParcelable needs a class loader that can find
        // AudioItem.
        parcel.writeParcelable(item, 0);
        // Rewinds to the start before reading back.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(asList(item.uri, item.title, item.description, item.album, item.artist, item.year, item.trackType),
                asList(copy.uri, copy.title, copy.description, copy.album, copy.artist, copy.year, copy.trackType));
        parcel.recycle();
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Audio70883's arrays, the ones the manager test expands, are expandable; Audio294521's
        // are not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio70883_track_types, R.array.Audio70883_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio294521_track_types, R.array.Audio294521_track_files));
    }
}
