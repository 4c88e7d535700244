/*
 * Checks the track info dialog opened from a row's long-press menu. A progress dialog shows while
 * the info is looked up, then an info dialog replaces it. Asset tracks show their own title and
 * description. Live streams add lines read from a /7.html status page on a local HTTP server
 * served by Device. Tests wait with device.await until the progress dialog is gone. They cover
 * recreating the screen mid-lookup, cancelling, and a failed status page. list is the service's
 * playlist, so editing its items changes what the screen looks up.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The track info dialog and the lookups behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    final Device device = new Device();
    Audio250999 screen = device.launch();
    final Playlist list = device.service(AudioService.class).getPlaylist();

    /** Opens row i's track info and returns the dialog that ends up showing. */
    Dialog trackInfo(int i) {
        device.trackMenu(i);
        device.chooseInTrackMenu("Track info");
        // Waits until the latest dialog is no longer a progress dialog, so the dialog returned is
        // the finished info.
        device.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        // Returns null for a hidden field, so a test can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionAfterTheProgressDialog() {
        device.trackMenu(1);
        device.chooseInTrackMenu("Track info");
        ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        device.await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Blackbird", text(info, R.id.title_text));
        assertEquals("A mellow evening song.", text(info, R.id.description_text));
        // An asset's info hides the artist, album, year and stream-status views.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.artist_heading, R.id.shoutcast_line}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }

        // Recreating the screen keeps the info dialog showing, with the same title.
        device.screen.recreate();
        device.idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Blackbird", text(restored, R.id.title_text));
    }

    @Test
    public void turningWhileAnAssetsInfoIsFetchedAndTheSavedListLoads() {
        // Hands the list to the manager and runs its SAVE action before the lookup. This covers a
        // screen turned while both the saved list and the info lookup are pending.
        Audio250999_PlaylistManager.setLoadedPlaylist(list);
        device.app.startService(new Intent(PlaylistManagerTest.PREFIX + "action.SAVE", null, device.app,
                Audio250999_PlaylistManager.class).putExtra(PlaylistManagerTest.EXTRA + "FILENAME", PlaylistManagerTest.FILE));
        device.idle();
        device.trackMenu(1);
        device.chooseInTrackMenu("Track info");
        // The progress dialog's id is kept so the recreated screen can show it again; the lookup
        // still ends in Blackbird's info.
        int getting = shadowOf(screen).getLastShownDialogId();
        device.screen.recreate();
        // Robolectric keeps the managed dialogs to itself: bring the open one back as Android does
        device.screen.get().showDialog(getting);
        device.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Blackbird", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        byte[] page = "1,1,1,1,1,1,Song".getBytes();
        // The handler blocks on the latch until the test has cancelled, so the page can only
        // arrive after the cancel.
        int port = device.serve("/7.html", exchange -> {
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Device.answer(200, "text/html", page).handle(exchange);
        }).getAddress().getPort();
        // Making item 0 a stream on the local server forces a remote lookup, which is what the
        // cancel interrupts.
        list.itemAt(0).stream = AudioItem.Kind.STREAM;
        list.itemAt(0).uri = "http://127.0.0.1:" + port + "/";
        device.trackMenu(0);
        device.chooseInTrackMenu("Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        device.idle();
        cancelled.countDown();
        // After the late answer and another idle, no info dialog appears; the latest dialog is
        // still the cancelled progress dialog.
        Thread.sleep(200);
        device.idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void anAssetTheAppDoesNotHoldStillShowsItsOwnInfo() {
        // Even with its file missing, row 3 still shows the title and description held in the
        // list.
        list.itemAt(3).uri = "missing.wav";
        Dialog info = trackInfo(3);
        assertEquals("Tawny Owl", text(info, R.id.title_text));
        assertEquals("A low night call.", text(info, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() {
        byte[] page = "<html><body>12,1,40,100,9,128,Dawn Chorus, live</body></html>".getBytes();
        int port = device.serve("/7.html", Device.answer(200, "text/html", page)).getAddress().getPort();
        list.itemAt(2).stream = AudioItem.Kind.STREAM;
        list.itemAt(2).uri = "http://127.0.0.1:" + port + "/;stream.mp3";
        Dialog info = trackInfo(2);
        String n = System.getProperty("line.separator");
        // The fields are read by position: 12 listeners, 1 shown as "Stream is online", 40 peak,
        // 100 maximum, 9 unique and 128 kbps. Everything after the sixth comma, comma included, is
        // the song, placed below the title after a blank line.
        assertEquals("Wren" + n + n + "Dawn Chorus, live", text(info, R.id.title_text));
        assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                + "Maximum listeners: 100" + n + "Bit rate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatCannotBeHadGivesNone() {
        int port = device.serve("/7.html", Device.answer(404, "text/html", new byte[0])).getAddress().getPort();
        StreamMetadata[] got = new StreamMetadata[1];
        // A 404 page hands the callback the shared none() instance, which the identity comparison
        // checks.
        new RemoteMetadataTask(metadata -> got[0] = metadata).execute("http://127.0.0.1:" + port + "/");
        device.await(() -> got[0] != null);
        assertTrue(got[0] == StreamMetadata.none());
    }
}
