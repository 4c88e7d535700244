/*
 * Sends Audio250999_PlaylistManager its SAVE, LOAD, EXPAND and CANCEL intents. It then checks the
 * broadcast each one ends in, the status readStatus reports, and the playlist that
 * setLoadedPlaylist fills and getLoadedPlaylist reads. The manager works on its IntentService
 * thread, so send starts its intents and then idles the device until they are done. The last test
 * launches the screen to check that it loads a saved list, refreshes it from the app's arrays and
 * writes it again when stopped.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The playlist manager's save, load, expand and cancel, and the screen's use of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String PREFIX = "com.selvolor.allbirdsoundsready.Audio250999.PlaylistManager.";
    static final String EXTRA = "com.selvolor.allbirdsoundsready.PlaylistManager.extra.";
    static final String FILE = "Audio250999_playlist.json";
    static final String ID = "Audio250999/playlist_731987_647262_250999";

    final Device device = new Device();
    final List<Intent> broadcasts = device.listen(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    /**
     * Every intent names FILE; a later putExtra with the same key replaces it, as in the
     * empty-name and not-found cases.
     */
    Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, device.app,
                Audio250999_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Sends the intents as the screen does and returns the last broadcast they led to. */
    String send(Intent... intents) {
        broadcasts.clear();
        // All intents are started before the single idle, so they wait in the worker's queue
        // together; this lets a CANCEL follow the job it ends.
        for (Intent intent : intents) {
            device.app.startService(intent);
        }
        device.idle();
        // "broadcast." is 10 characters long, so PREFIX + "broadcast.ERROR" gives "ERROR"; only
        // the last broadcast is returned, and earlier ones stay in the list.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length() + 10);
    }

    PlaylistStatus status() {
        return Audio250999_PlaylistManager.readStatus(device.app);
    }

    /**
     * Titles double as file names and descriptions, with four fixed track types; order, repeat
     * mode and index are set so the load test can check that each one survives a save and a load.
     */
    static Playlist list(String... titles) {
        Playlist list = new Playlist.PlaylistBuilder(ID, "Bird Sounds").setTracks(titles, titles,
                titles, new String[]{"asset", "file", "download", "stream"}).build();
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.shuffle();
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setIndex(1);
        return list;
    }

    Intent expand() {
        // Passes the resource ids of the app's track arrays and asks the manager to save once the
        // list is built.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio250999_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio250999_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio250999_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio250999_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void saveWritesTheHandedList() {
        Audio250999_PlaylistManager.setLoadedPlaylist(list("a.wav", "b.wav"));
        assertEquals("PLAYLIST_SAVED", send(intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(device.app.getFileStreamPath(FILE).length() > 0);

        // An empty filename fails with ERROR and status ERROR_SAVING; so does saving with no
        // playlist loaded, and that single broadcast also carries the status name.
        assertEquals("ERROR", send(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        Audio250999_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR", send(intent("SAVE")));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(),
                broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReadsBackAnEqualListWhileFresh() throws Exception {
        Playlist saved = list("a.wav", "b.wav", "c.wav", "d.wav");
        Audio250999_PlaylistManager.setLoadedPlaylist(saved);
        send(intent("SAVE"));
        Audio250999_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send(intent("LOAD")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio250999_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.playbackOrder, loaded.playbackOrder);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(1, loaded.currentIndex());
        assertTrue(loaded.matches(saved));

        // Waits past the 10 ms maximum age given below, so the same file now counts as stale and
        // is not loaded.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED", send(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", send(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // Overwrites the saved file with JSON that breaks off inside the array; loading it reports
        // ERROR_LOADING.
        try (FileOutputStream out = device.app.openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED", send(intent("LOAD")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        Playlist loaded = list("a.wav");
        loaded.path = "birds";
        loaded.prefix = "sound_";
        Audio250999_PlaylistManager.setLoadedPlaylist(loaded);
        // The last broadcast is the save, and the expansion is announced first; the new list takes
        // its four tracks from the arrays but keeps the id, path and prefix of the list loaded
        // before.
        assertEquals("PLAYLIST_SAVED", send(expand()));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audio250999_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Tawny Owl", expanded.itemAt(3).title);
        assertEquals(ID, expanded.id);
        assertEquals("birds", expanded.path);
        assertEquals("sound_", expanded.prefix);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() {
        Audio250999_PlaylistManager.setLoadedPlaylist(list("a.wav"));
        send(intent("SAVE"));
        // With the worker paused, LOAD and CANCEL both wait in its queue; Device.idle sees the
        // pause and runs them, and the cancel makes the load end in ERROR.
        holdWorker();
        assertEquals("ERROR", send(intent("LOAD"), intent("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        holdWorker();
        assertEquals("ERROR", send(expand(), intent("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /** Keeps the manager's worker from taking the next intents until the device idles. */
    void holdWorker() {
        // Creates the manager again if it has stopped itself, so the intents sent next reach this
        // instance and its paused looper.
        Object manager = device.service(Audio250999_PlaylistManager.class);
        shadowOf((Looper)ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
    }

    MenuItem refresh(Audio250999 screen) {
        Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(R.id.refresh);
    }

    @Test
    public void theScreenLoadsASavedListAndRefreshesIt() {
        Audio250999 screen = device.launch();
        // With no saved list, the first launch offers no refresh entry; without an idle, nothing
        // the stop started has written the file yet.
        assertNull(refresh(screen));
        device.screen.stop();
        assertFalse(screen.getFileStreamPath(FILE).exists());

        Playlist saved = list("a.wav", "b.wav");
        saved.itemAt(0).title = "Saved robin";
        Audio250999_PlaylistManager.setLoadedPlaylist(saved);
        send(intent("SAVE"));
        screen = device.launch();
        assertEquals("Saved robin", ((android.widget.TextView)device.row(0).findViewById(R.id.row_title)).getText().toString());
        MenuItem refresh = refresh(screen);
        // The refresh entry shows its action view until the device idles; after that, the row
        // titles come from the app's arrays instead of the saved list.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Robin", ((android.widget.TextView)device.row(0).findViewById(R.id.row_title)).getText().toString());

        // After the file is deleted, stopping the screen and idling writes it again.
        screen.deleteFile(FILE);
        device.screen.stop();
        device.idle();
        assertTrue(screen.getFileStreamPath(FILE).exists());
    }
}
