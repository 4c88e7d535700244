/*
 * Drives AudioService from the Audio250999 screen as a user would, through Device: tapping rows
 * and buttons, choosing menu entries and dragging the seek bar. It then checks the player's state,
 * position and text, and the widgets the screen shows. Time passes only when elapse advances the
 * main looper's clock. Device gives Robolectric's MediaPlayer each track's length from its WAV
 * header, so durations and track ends follow the real files. The tests expect the list to open as
 * Robin, Blackbird, Wren and Tawny Owl.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The player service as the screen drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * service returns the instance Device created when it made the player bindable, which is the
     * same one the launched screen binds to.
     */
    final Device device = new Device();
    final Audio250999 screen = device.launch();
    final AudioService player = device.service(AudioService.class);

    void play(int row) {
        device.click(device.row(row));
    }

    /**
     * Advances the main looper's clock and runs the callbacks that fall due within that time, then
     * idles the device so any service work they start also runs.
     */
    void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.idle();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        play(0);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Robin", device.text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The seek bar's maximum is the track length in ms; TimeFormatter turns 1500 into one
        // whole second, shown as "0:01".
        assertEquals(1500, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", device.text(R.id.time_total));
        assertEquals("0:00", device.text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopRewinds() {
        play(3);
        elapse(1200);
        device.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        int position = player.getCurrentPosition();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time blinks: 600 ms later it is INVISIBLE.
        elapse(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        device.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        // Resuming may land slightly away from where it paused, so 100 ms either way is allowed.
        assertEquals(position, player.getCurrentPosition(), 100);
        assertTrue(shown(R.id.time_current));
        device.choose(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertEquals(0, ((SeekBar)screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", device.text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void previousAndNextPlayTheNeighbours() {
        play(1);
        device.click(R.id.next);
        assertEquals("Wren", device.text(R.id.track_title));
        device.click(R.id.prev);
        device.click(R.id.prev);
        assertEquals("Robin", player.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(1);
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        device.idle();
        assertEquals(1000, player.getCurrentPosition());
        assertEquals("0:01", device.text(R.id.time_current));
    }

    @Test
    public void atTheEndOfATrackThePlayerFollowsRepeatAndOrder() {
        play(3);
        // Before any repeat click, running past the end of the last track leaves the player
        // stopped.
        elapse(2600);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());

        device.click(R.id.indicator_repeat); // one track
        play(0);
        // 1600 ms passes the 1500 ms length of row 0, so with one track repeating the index stays
        // at 0 and playback goes on.
        elapse(1600);
        assertEquals(0, player.getPlaylist().currentIndex());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());

        device.click(R.id.indicator_repeat); // all tracks
        play(3);
        elapse(2600);
        // With all tracks repeating, the end of the last track wraps round to the first.
        assertEquals("Robin", player.getNowPlayingText());

        device.click(R.id.indicator_shuffle);
        Playlist list = player.getPlaylist();
        play(list.shuffleOrder.get(0));
        elapse(player.getDuration() + 100);
        // When the first shuffled track ends, the player goes on with the second entry of
        // shuffleOrder rather than the next row.
        assertEquals((int)list.shuffleOrder.get(1), list.currentIndex());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithItsError() {
        // Device's media info provider finds no file for this uri and answers null; the screen is
        // expected to show this as the "Unable to play" title.
        player.getPlaylist().itemAt(2).uri = "missing.wav";
        play(2);
        assertEquals("Unable to play Wren", device.text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void comingBackAdoptsThePlayersListStillPlaying() {
        play(1);
        // Stopping and restarting the activity leaves the player running; the screen must then
        // show the player's track, its pause button and the playing mark on row 1.
        device.screen.stop();
        device.idle();
        device.screen.restart();
        device.idle();
        assertTrue(shown(R.id.pause));
        assertEquals("Blackbird", device.text(R.id.track_title));
        assertTrue(device.row(1).findViewById(R.id.row_playing).isShown());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }

    /**
     * Calls onStartCommand directly, bypassing Device's start handling; an index of -1 asks for no
     * particular track.
     */
    void send(String action, int index) {
        player.onStartCommand(new Intent(action).putExtra(
                "com.selvolor.allbirdsoundsready.extra.TRACK_INDEX", index), 0, 0);
        device.idle();
    }

    @Test
    public void eachIntentLeadsToItsState() {
        assertEquals(-1, player.getCurrentPosition());
        assertEquals(-1, player.getDuration());
        assertEquals("No sound playing", player.getNowPlayingText());
        send(player.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        send(player.getPlayAction(), -1); // no current track: the first
        assertEquals("Robin", player.getNowPlayingText());
        send(player.getPauseAction(), -1);
        send(player.getNextAction(), -1);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Blackbird", player.getNowPlayingText());
        send(player.getPauseAction(), -1);
        send(player.getPlayAction(), 3);
        assertEquals("Tawny Owl", player.getNowPlayingText());
        // From a stopped Tawny Owl, previous still plays its neighbour, Wren.
        send(player.getStopAction(), -1);
        send(player.getPreviousAction(), -1);
        assertEquals("Wren", player.getNowPlayingText());
        send(player.getStopAction(), -1);
        assertEquals(-1, player.getDuration());
        assertEquals("No sound playing", player.getNowPlayingText());
    }
}
