/*
 * Exercises the main screen the way a user would, through the Device helper: clicking rows and
 * controls, choosing options-menu items and long-pressing rows. Tests then check views, toasts,
 * started intents and the AudioService's playlist and modes. The shuffle and repeat tests relaunch
 * the screen to show the chosen mode outlives it. One test writes the playlist file directly so a
 * screen starts with an empty list. screen is reassigned on each relaunch, so later lookups in a
 * test reach the newest screen.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The screen's list, track menu, shuffle, repeat, selection and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    final Device device = new Device();
    Audio250999 screen = device.launch();

    /**
     * Takes the next started activity, which must be a plain-text ACTION_SEND, and returns its
     * text. Each call consumes one intent, so tests call it once per share.
     */
    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startsFromLauncherWithTitleRowsAndControls() {
        assertEquals("Bird Sounds", screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio250999_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio250999_track_descriptions);
        // The adapter's count equals the title array's length, and row i shows title i and
        // description i, so the list keeps the resources' order.
        assertEquals(titles.length, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView)device.row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView)device.row(i).findViewById(R.id.row_description)).getText().toString());
        }
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void rowOfTheTrackNowPlayingIsMarked() {
        // Clicking row 1 shows its playing mark and activates the row, while row 0's mark stays
        // invisible. After pause, play and then stop from the menu, the mark is gone.
        device.click(device.row(1));
        assertEquals(View.VISIBLE, device.row(1).findViewById(R.id.row_playing).getVisibility());
        assertTrue(device.row(1).isActivated());
        assertEquals(View.INVISIBLE, device.row(0).findViewById(R.id.row_playing).getVisibility());
        device.click(R.id.pause);
        device.click(R.id.play);
        device.choose(R.id.stop);
        assertEquals(View.INVISIBLE, device.row(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void longPressOpensTrackMenuWhoseChoiceReachesTheRow() {
        List<String> entries = device.trackMenu(2);
        assertEquals("Wren", shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getTitle().toString());
        // Long-pressing row 2 opens a dialog titled with its track. It lists these five entries in
        // this order, and Share sends "Listening to " followed by the title.
        assertEquals(List.of("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), entries);
        device.chooseInTrackMenu("Share");
        assertEquals("Listening to Wren", sharedText());
    }

    @Test
    public void shuffleTogglesIsKeptAndReachesThePlayer() {
        ImageView indicator = (ImageView)screen.findViewById(R.id.indicator_shuffle);
        Object off = indicator.getColorFilter();
        // Row 0 is played first so the service holds the screen's list. Turning shuffle on changes
        // the indicator's color filter, switches the service's playlist to SHUFFLE and fills a
        // shuffle order covering every track.
        device.click(device.row(0));
        device.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, indicator.getColorFilter());
        Playlist played = device.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, played.playbackOrder);
        assertEquals(played.size(), played.shuffleOrder.size());

        screen = device.launch();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
        // After a relaunch, preparing the toolbar menu shows shuffle_mode_on checked, so the mode
        // outlives the screen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // The menu's off item makes the player sequential. Two indicator clicks then turn shuffle
        // on and off again.
        device.choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, device.service(AudioService.class).getPlaybackOrder());
        device.click(R.id.indicator_shuffle);
        device.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesIsKeptAndReachesThePlayer() {
        ImageView indicator = (ImageView)screen.findViewById(R.id.indicator_repeat);
        device.click(device.row(0));
        AudioService player = device.service(AudioService.class);
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // Each click steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS to OFF. Only ONE_TRACK
        // uses the repeat-one icon.
        for (int i = 0; i < 3; i++) {
            device.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
        // ALL_TRACKS is set from the menu, then a relaunched screen's click says repeat is off.
        // The relaunched screen therefore kept ALL_TRACKS and cycled on from it.
        device.choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        screen = device.launch();
        device.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileThePlayerHoldsAnotherList() {
        AudioService player = device.service(AudioService.class);
        // The service holds a different one-track list, so next and prev move only the selection
        // in the screen's own rows. The first next selects row 0, prev from row 0 goes to row 3,
        // and the player stays without a current item.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .setTracks(new String[]{"robin.wav"}, null, null, null).build());
        screen = device.launch();
        device.click(R.id.next);
        assertTrue(device.row(0).isActivated());
        device.click(R.id.next);
        assertTrue(device.row(1).isActivated());
        device.click(R.id.prev);
        assertTrue(device.row(0).isActivated());
        device.click(R.id.prev);
        assertTrue(device.row(3).isActivated());
        assertFalse(device.row(0).isActivated());
        assertNull(player.getCurrentItem());
    }

    @Test
    public void prevAndNextWithoutAListSayThereIsNone() throws Exception {
        // Writes an empty Playlist into the file the screen loads. It then builds a screen
        // directly rather than through Device, so next can only toast that there is no playlist.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
                screen.openFileOutput("Audio250999_playlist.json", 0))) {
            new Playlist.PlaylistFile(new Playlist()).write(out);
        }
        screen = Robolectric.buildActivity(Audio250999.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareNamesTheCurrentTrackOrTheScreen() {
        // With nothing played, share names the screen's title. After next it names row 0's Robin,
        // and after clicking row 1 it names Blackbird.
        device.choose(R.id.share);
        assertEquals("Listening to Bird Sounds", sharedText());
        device.click(R.id.next);
        device.choose(R.id.share);
        assertEquals("Listening to Robin", sharedText());
        device.click(device.row(1));
        device.choose(R.id.share);
        assertEquals("Listening to Blackbird", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // A freshly launched screen has no current track, so going to it only shows a toast.
        device.choose(R.id.goto_current_track);
        assertEquals("No current sound", ShadowToast.getTextOfLatestToast());
    }
}
