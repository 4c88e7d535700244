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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen's list, track menu, shuffle, repeat, selection and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    final Device device = new Device();
    Audio250999 screen = device.launch().get();

    RecyclerView list() {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    /** Row i after a layout pass, as the next frame would draw it. */
    View row(int i) {
        RecyclerView list = list();
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView)parent.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        device.idle();
    }

    void choose(int id) {
        screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        device.idle();
    }

    /** Long-presses row i and returns the entries of the track menu that opens. */
    List<String> trackMenu(int i) {
        row(i).performLongClick();
        device.idle();
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < entries.getAdapter().getCount(); n++) {
            titles.add(String.valueOf(((MenuItem)entries.getAdapter().getItem(n)).getTitle()));
        }
        return titles;
    }

    /** Chooses the entry of the open track menu. */
    void chooseInTrackMenu(String entry) {
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int n = 0; n < entries.getAdapter().getCount(); n++) {
            if (entry.equals(String.valueOf(((MenuItem)entries.getAdapter().getItem(n)).getTitle()))) {
                entries.performItemClick(entries.getChildAt(n), n, n);
            }
        }
        device.idle();
    }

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
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(screen.findViewById(id).isShown());
        }
    }

    @Test
    public void rowOfTheTrackNowPlayingIsMarked() {
        row(1).performClick();
        device.idle();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertTrue(row(1).isActivated());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        click(R.id.pause);
        click(R.id.play);
        screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
        device.idle();
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void longPressOpensTrackMenuWhoseChoiceReachesTheRow() {
        List<String> entries = trackMenu(2);
        assertEquals("Wren", shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(List.of("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), entries);
        chooseInTrackMenu("Share");
        assertEquals("Listening to Wren", sharedText());
    }

    @Test
    public void shuffleTogglesIsKeptAndReachesThePlayer() {
        ImageView indicator = (ImageView)screen.findViewById(R.id.indicator_shuffle);
        Object off = indicator.getColorFilter();
        row(0).performClick();
        device.idle();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, indicator.getColorFilter());
        Playlist played = device.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, played.playbackOrder);
        assertEquals(played.size(), played.shuffleOrder.size());

        screen = Robolectric.buildActivity(Audio250999.class).setup().get();
        device.idle();
        MenuItem on = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_on);
        screen.onPrepareOptionsMenu(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(on.isChecked());

        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, device.service(AudioService.class).getPlaybackOrder());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesIsKeptAndReachesThePlayer() {
        ImageView indicator = (ImageView)screen.findViewById(R.id.indicator_repeat);
        row(0).performClick();
        device.idle();
        AudioService player = device.service(AudioService.class);
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        screen = Robolectric.buildActivity(Audio250999.class).setup().get();
        device.idle();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileThePlayerHoldsAnotherList() {
        AudioService player = device.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other")
                .setTracks(new String[]{"robin.wav"}, null, null, null).build());
        screen = Robolectric.buildActivity(Audio250999.class).setup().get();
        device.idle();
        click(R.id.next);
        assertTrue(row(0).isActivated());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        click(R.id.prev);
        assertTrue(row(3).isActivated());
        assertFalse(row(0).isActivated());
        assertNull(player.getCurrentItem());
    }

    @Test
    public void prevAndNextWithoutAListSayThereIsNone() throws Exception {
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
        choose(R.id.share);
        assertEquals("Listening to Bird Sounds", sharedText());
        click(R.id.next);
        choose(R.id.share);
        assertEquals("Listening to Robin", sharedText());
        row(1).performClick();
        device.idle();
        choose(R.id.share);
        assertEquals("Listening to Blackbird", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        choose(R.id.goto_current_track);
        assertEquals("No current sound", ShadowToast.getTextOfLatestToast());
    }
}
