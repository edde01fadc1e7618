/*
 * Runs the same Robolectric checks against both playlist screens, Audio294521 and Audio70883, each
 * passed in as its class name plus its row index in SCREENS. The constructor resolves that screen
 * and its counterpart by name and slices the row into the expected description and titles. Each
 * test opens a screen through start(), drives it by taps, menu clicks or long presses, and checks
 * the AudioService taken from PhoneHost, the views, the toasts and the shared preferences. Every
 * action is followed by host.settle() before anything is asserted. tearDown always winds down the
 * last controller, so every test must start a screen first.
 */
package com.NorsaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of both playlist screens, on the screen as the phone starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    // Screen, first row's description, then the rows' titles as the phone shows them
    private static final String[][] SCREENS = {
            {"Audio294521", "A short low tone", "Morning Tone", "Noon Tone", "Evening Tone"},
            {"Audio70883", "Tracks listed in the bundled playlist", "First Bundled Track", "Second Bundled Track", "Local radio"}};

    /**
     * The name pattern "{0}" labels each run with the screen's class name. The index lets the
     * constructor find the other screen as 1 - index.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[]{SCREENS[0][0], 0}, new Object[]{SCREENS[1][0], 1});
    }

    /**
     * The screen under test; other is the second playlist screen, used to have a different list
     * playing.
     */
    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> other;
    /**
     * Expected row titles in list order; description belongs to row 0 only.
     */
    private final String[] titles;
    private final String description;
    /**
     * Row 0 title of the other screen, which is what the service holds after that screen's first
     * row is tapped.
     */
    private final String otherTitle;
    private PhoneHost host;
    private AudioService audio;
    /**
     * Holds only the most recent screen: each start() overwrites controller and activity, so
     * tearDown reaches just that one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * With index 0 this gives screen Audio294521, other Audio70883, description "A short low
     * tone", the three tone titles and otherTitle "First Bundled Track". Class.forName throws if a
     * name has no class, and asSubclass throws if it is not an Activity.
     */
    public ScreenTest(String name, int index) throws ClassNotFoundException
    {
        String[] row = SCREENS[index];
        screen = Class.forName("com.NorsaVel." + name).asSubclass(Activity.class);
        other = Class.forName("com.NorsaVel." + SCREENS[1 - index][0]).asSubclass(Activity.class);
        description = row[1];
        // Everything after the description; with five-entry rows this yields three titles.
        titles = Arrays.copyOfRange(row, 2, row.length);
        otherTitle = SCREENS[1 - index][2];
    }

    @Before
    public void setUp()
    {
        host = new PhoneHost();
        audio = host.service(AudioService.class);
    }

    // The support library's LocalBroadcastManager outlives the test: leave no screen registered with it
    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private void start(Class<? extends Activity> cls, Intent intent)
    {
        // setClass changes and returns the caller's intent, so its action and extras such as
        // AutoPlayTrack reach the screen. setup() runs the screen through create, start and resume
        // until it is visible.
        controller = Robolectric.buildActivity(cls, intent.setClass(host.app, cls)).setup();
        activity = controller.get();
        host.settle();
    }

    private void start()
    {
        // Launched with ACTION_MAIN, as from the launcher.
        start(screen, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The return type is inferred from the call site, so asking for the wrong view type fails
     * there with a ClassCastException.
     */
    private <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list()
    {
        return view(R.id.recycler);
    }

    /**
     * Indexes laid-out children, not adapter positions; the checks rely on every row fitting on
     * screen so that child i is row i.
     */
    private View row(int position)
    {
        return list().getChildAt(position);
    }

    private void tap(View view)
    {
        // performClick returns false when no click listener ran, so a dead button fails here
        // instead of at a later check.
        assertTrue(view.performClick());
        host.settle();
    }

    private void menu(int id)
    {
        // The item is built from its id alone; shareSendsTheCurrentTrack relies on this to reach
        // share, which the toolbar menu does not hold.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    // The options menu the action bar holds
    private Menu optionsMenu()
    {
        // AppCompat's action bar Toolbar; its menu holds the inflated options items, including
        // those in the overflow.
        return ((Toolbar) view(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private String prefs(String key)
    {
        // Both screens read the same preferences file, and mode 0 is MODE_PRIVATE. A key that was
        // never written gives null.
        return activity.getSharedPreferences("com.NorsaVel.AudioActivity", 0).getString(key, null);
    }

    /**
     * Checks the service, the title line and the swapped buttons: play hidden and pause shown.
     */
    private void assertPlaying(int position)
    {
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(titles[position], audio.getCurrentItem().title);
        assertEquals(titles[position], text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    /**
     * Returns the adapter position of the last activated child found, or -1 when none is
     * activated.
     */
    private int activatedRow()
    {
        int found = -1;
        for (int i = 0; i < list().getChildCount(); ++i)
            if (row(i).isActivated())
                found = list().getChildAdapterPosition(row(i));
        return found;
    }

    @Test
    public void listShowsThePlaylistTitles()
    {
        // Before anything plays, the player line reads "No track".
        start();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); ++i)
            shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals(Arrays.asList(titles), shown);
        assertEquals(description, ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapOnARowPlaysIt()
    {
        start();
        // Row 1 must become both the playing item and the only activated row, with its indicator
        // shown.
        tap(row(1));
        assertPlaying(1);
        assertEquals(1, activatedRow());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void playPauseAndPlayAgain()
    {
        // Play with nothing chosen starts row 0; pause then swaps the buttons back, and play
        // resumes the same row.
        start();
        tap(view(R.id.play));
        assertPlaying(0);
        tap(view(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        tap(view(R.id.play));
        assertPlaying(0);
    }

    @Test
    public void reopenedScreenShowsTheTrackItsListPlays()
    {
        // Destroying the screen must leave the service on row 1, and the new screen must read that
        // back and activate row 1.
        start();
        tap(row(1));
        controller.pause().stop().destroy();
        start();
        assertPlaying(1);
        assertEquals(1, activatedRow());
    }

    @Test
    public void aTrackThePlayerCannotOpenShowsAnError()
    {
        start();
        // With no media info for any source, the player cannot open the tapped track. The screen
        // must stay stopped and show "Unable to play" plus the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(row(1));
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals("Unable to play " + titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousWhilePlaying()
    {
        // Previous from row 0 wraps to the last row, which is row 2 for three titles.
        start();
        tap(row(0));
        tap(view(R.id.next));
        assertPlaying(1);
        tap(view(R.id.prev));
        assertPlaying(0);
        tap(view(R.id.prev));
        assertPlaying(titles.length - 1);
    }

    @Test
    public void nextAndPreviousOnlySelectWhileAnotherListPlays()
    {
        // The other screen's first row plays; pausing and stopping that screen leaves its list
        // playing while this screen opens.
        start(other, new Intent(Intent.ACTION_MAIN));
        tap(row(0));
        controller.pause().stop();
        start();
        // Next and previous only move the selection here: 0 to 1, then back to 0, then wrapping to
        // the last row. The service keeps the other list's track and play stays shown until it is
        // pressed.
        tap(view(R.id.next));
        assertEquals(1, activatedRow());
        tap(view(R.id.prev));
        tap(view(R.id.prev));
        assertEquals(titles.length - 1, activatedRow());
        assertEquals(otherTitle, audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(view(R.id.play));
        assertPlaying(titles.length - 1);
    }

    @Test
    public void seekBarSeeksTheTrack()
    {
        start();
        // The bar stays disabled until a track plays; its max is the track length in milliseconds,
        // shown as 0:03 in total.
        SeekBar seek = view(R.id.seekbar);
        assertFalse(seek.isEnabled());
        tap(row(0));
        assertTrue(seek.isEnabled());
        assertEquals(PhoneHost.TRACK_DURATION, seek.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // The listener is called directly with fromUser true. 2000 ms must reach the service and
        // show as 0:02 in m:ss form.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2000, true);
        host.settle();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals(2000, seek.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonTogglesTheMode()
    {
        start();
        ImageView button = view(R.id.indicator_shuffle);
        // The filter before the first tap is the off look; two taps must restore it and store
        // SEQUENTIAL under PLAYLIST_MODE.
        ColorFilter off = button.getColorFilter();
        tap(button);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertNotEquals(off, button.getColorFilter());
        tap(button);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        assertEquals(off, button.getColorFilter());
    }

    @Test
    public void repeatButtonCyclesTheModes()
    {
        start();
        ImageView button = view(R.id.indicator_repeat);
        // Starting from fresh preferences, taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF. ALL_TRACKS and OFF share one icon, and the stored value is the enum name.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; ++i)
        {
            tap(button);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs("REPEAT_MODE"));
            assertEquals(modes[i], audio.getRepeatMode());
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        // A fourth tap sets ONE_TRACK again, and the reopened screen must show its icon, read back
        // from REPEAT_MODE.
        tap(button);
        controller.pause().stop().destroy();
        start();
        button = view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsSubmenusSetAndCheckTheModes()
    {
        start();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        Menu menu = optionsMenu();
        // Called by hand on the toolbar menu so the check marks are refreshed before they are
        // read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrack()
    {
        start();
        // Share is not in the toolbar menu, yet selecting its id must share row 0 when nothing has
        // played and row 1 after it is tapped.
        assertNull(optionsMenu().findItem(R.id.share));
        menu(R.id.share);
        assertEquals("Listening to " + titles[0], shared());
        tap(row(1));
        menu(R.id.share);
        assertEquals("Listening to " + titles[1], shared());
    }

    private String shared()
    {
        // getNextStartedActivity removes the intent it returns, so each call sees the intent from
        // the latest share. The action must be ACTION_SEND itself, not a chooser.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        start();
        // With nothing played, the menu item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopStopsThePlayer()
    {
        // Stopping must also reset the elapsed time to 0:00 and the seek bar to 0.
        start();
        tap(row(1));
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    }

    @Test
    public void refreshExpandsTheDynamicPlaylistAgain()
    {
        start();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Only Audio70883 has a refresh item; the other screen must not show one.
        if (screen != Audio70883.class)
        {
            assertNull(refresh);
            return;
        }
        Playlist before = Audio70883_PlaylistManager.getCurrentPlaylist();
        // The item's action view stays expanded while the playlist reloads and collapses once
        // settled. The reload must produce a new Playlist object with the same number of rows.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, Audio70883_PlaylistManager.getCurrentPlaylist());
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    // Long press on a row, then the context menu's "Track info"
    private Dialog openTrackInfo(int position)
    {
        // The long press must open the context menu as an AlertDialog whose list items are
        // MenuItems, with "Track info" first. Choosing it opens the info dialog, which is then the
        // latest one shown.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Always checks row 0's texts; the SHOUTcast block must stay hidden for these rows.
     */
    private void assertInfo(Dialog info)
    {
        assertTrue(info.isShowing());
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoFromTheRowMenu()
    {
        start();
        assertInfo(openTrackInfo(0));
    }

    @Test
    public void infoDialogAndTitleSurviveRecreation()
    {
        // Row 1 plays while row 0's info is open, so the checks separate the dialog's track from
        // the playing one.
        start();
        tap(row(1));
        Dialog before = openTrackInfo(0);
        // Id of the managed dialog, kept so it can be shown again on the recreated screen.
        int shown = shadowOf(activity).getLastShownDialogId();
        activity = controller.recreate().get();
        // Robolectric keeps managed dialogs out of the saved state: show it again as the system does
        activity.showDialog(shown);
        host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog object must come back with row 0's info while row 1 keeps playing.
        assertNotSame(before, after);
        assertInfo(after);
        assertPlaying(1);
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntent()
    {
        // An intent with no action, carrying only AutoPlayTrack = 1, must start row 1 on launch.
        start(screen, new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying(1);
    }
}
