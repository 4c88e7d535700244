/*
 * Drives AudioCacheService through its intents and direct calls, and checks its broadcasts, its
 * files and the state it keeps for each URI. Each test gets a fresh Device whose local HTTP
 * servers answer the downloads. send starts one intent and waits until a broadcast answers it, and
 * answer strips the broadcast prefix so the result can be compared. Some tests launch the
 * Audio250999 screen, which binds the cache, and restart swaps in a new service instance to check
 * what a save and load carry over.
 */
package com.selvolor.allbirdsoundsready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache: download, cancel, delete, save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefixes the tests join with a bare name: ACTION + "DOWNLOAD" is an intent action, BROADCAST
     * + "DOWNLOADED" an answer, and EXTRA + "FROM_URI" an extra key.
     */
    static final String ACTION = "com.selvolor.allbirdsoundsready.AudioCache.action.";
    static final String BROADCAST = "com.selvolor.allbirdsoundsready.AudioCache.broadcast.";
    static final String EXTRA = "com.selvolor.allbirdsoundsready.extra.";
    /**
     * Body of every response from serve; a downloaded file is compared with it byte for byte.
     */
    static final byte[] SOUND = "RIFF bird song bytes".getBytes();

    final Device device = new Device();
    /**
     * Registered when the test object is built, before any intent is sent, so no answer can be
     * missed; send clears it each time.
     */
    final List<Intent> broadcasts = device.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    /**
     * Not final, because the save-and-load tests replace it with the instance that restart
     * creates.
     */
    AudioCacheService cache = device.service(AudioCacheService.class);
    /**
     * Counts requests reaching any server made by serve; staying at 1 shows that a repeated
     * download was answered from the cache.
     */
    final AtomicInteger requests = new AtomicInteger();

    String serve(int code, String type) {
        // Port 0 in Device.serve picks a free port, so each call gets its own server, and the "/"
        // context answers any path, including the one returned.
        int port = device.serve("/", exchange -> {
            requests.incrementAndGet();
            Device.answer(code, type, SOUND).handle(exchange);
        }).getAddress().getPort();
        return "http://127.0.0.1:" + port + "/birds/robin.mp3";
    }

    /** Sends the cache service its intent and waits for its answer. */
    Intent send(String action, String extra, String value, boolean autoplay) {
        // Cleared first so that get(0) is the first broadcast this intent led to, not one left
        // over from an earlier send.
        broadcasts.clear();
        device.app.startService(new Intent(ACTION + action, null, device.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value).putExtra(EXTRA + "AUTOPLAY", autoplay));
        // Idles the device until an answer arrives, or fails after 10 s; idling hands the intent
        // to onStartCommand and lets the service's worker run.
        device.await(() -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    String answer(Intent broadcast) {
        return broadcast.getAction().substring(BROADCAST.length());
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String uri = serve(200, "audio/mpeg");
        Intent done = send("DOWNLOAD", "FROM_URI", uri, true);
        assertEquals("DOWNLOADED", answer(done));
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

        assertEquals("ALREADY_IN_CACHE", answer(send("DOWNLOAD", "FROM_URI", uri, false)));
        assertEquals(1, requests.get());
    }

    @Test
    public void refusedTypesAndHttpErrorsEndInError() {
        // A 200 answer is refused when its type is text/html, and a 404 is refused even though its
        // type is audio/mpeg; neither leaves a file at the cache path.
        String html = serve(200, "text/html; charset=utf-8");
        assertEquals("ERROR", answer(send("DOWNLOAD", "FROM_URI", html, false)));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(html));
        String missing = serve(404, "audio/mpeg");
        assertEquals("ERROR", answer(send("DOWNLOAD", "FROM_URI", missing, false)));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertFalse(new File(cache.getPath(missing)).exists());
    }

    @Test
    public void theScreensCancelStopsADownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Announces 2 × 65536 body bytes but sends only the first half and then waits on the
        // latch, so the download stays DOWNLOADING until the test releases it; a write that fails
        // after the client has gone is ignored.
        int port = device.serve("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * 65536);
            exchange.getResponseBody().write(new byte[65536]);
            exchange.getResponseBody().flush();
            try {
                cancelled.await();
                exchange.getResponseBody().write(new byte[65536]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            exchange.close();
        }).getAddress().getPort();
        Audio250999 screen = device.launch();
        String uri = "http://127.0.0.1:" + port + "/owl.mp3";
        device.service(AudioService.class).getPlaylist().itemAt(3).uri = uri;
        cache.download(uri, false, false);
        device.await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        RoboMenuItem cancel = new RoboMenuItem(3);
        cancel.setGroupId(13);
        screen.onContextItemSelected(cancel);
        // Runs what the menu choice started before the server is released, so the cancel is in
        // place while the download is still waiting for bytes.
        device.idle();
        cancelled.countDown();
        device.await(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = serve(200, "audio/mpeg");
        File file = new File(send("DOWNLOAD", "FROM_URI", uri, false).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("DELETED", answer(send("DELETE", "FROM_URI", uri, false)));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackIntoANewService() {
        String uri = serve(200, "audio/mpeg");
        send("DOWNLOAD", "FROM_URI", uri, false);
        String path = cache.getPath(uri);
        assertEquals("SAVED", answer(send("SAVE_CACHE", "FILENAME", "birds.dat", false)));
        cache = device.restart(AudioCacheService.class);
        assertFalse(cache.contains(uri));
        assertEquals("ERROR", answer(send("LOAD_CACHE", "FILENAME", "none.dat", false)));
        assertEquals("LOADED", answer(send("LOAD_CACHE", "FILENAME", "birds.dat", false)));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void theScreenBindsTheCacheSyncsAndLoadsItsFile() {
        // Marks an entry as downloaded with no file behind it; launching the screen is expected to
        // drop it when the cache is synced with its files.
        cache.setDownloaded("robin.wav", true);
        device.launch();
        device.await(() -> !cache.isCached("robin.wav"));
        cache.setStatus("http://birds/wren.mp3", 40, CacheItem.CacheState.QUEUED);
        assertEquals("SAVED", answer(send("SAVE_CACHE", "FILENAME", "Audio250999_cache.dat", false)));
        cache = device.restart(AudioCacheService.class);
        device.launch();
        device.await(() -> "Audio250999_cache.dat".equals(cache.loadedFileName));
        assertEquals(40, cache.getItem("http://birds/wren.mp3").progress);
    }
}
