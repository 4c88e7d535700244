/*
 * Downloads remote files as an IntentService, so requests queue and run one at a time on its
 * worker thread. The body is copied into TO_PATH + ".tmp" and renamed onto the target only when
 * complete. DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR is broadcast with the URI and path. A
 * CANCEL intent is taken in onStartCommand and flags its URI through a volatile field that the
 * copy loop checks.
 */
package com.selvolor.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through a temporary file, one download at a time. The
 * CANCEL action with the same FROM_URI stops the download under way.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.selvolor.allbirdsoundsready.FileDownloader.";
    private static final String EXTRA = "com.selvolor.allbirdsoundsready.extra.";

    /**
     * Written on the main thread and read by the worker, so it is volatile to let the running loop
     * see the change.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is taken here, on the main thread, while the worker is downloading.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // Each request starts uncancelled; a cancel counts only while this request's copy loop
        // runs.
        cancelledUri = null;
        Intent result = new Intent(PREFIX + "broadcast.DOWNLOADED");
        File target = new File(path);
        File temp = new File(path + ".tmp");
        // An existing target is kept unless OVERWRITE is set; DOWNLOADED is then reported at once,
        // without DOWNLOADING.
        if (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(new Intent(PREFIX + "broadcast.DOWNLOADING"), uri, path);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)new URL(uri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any final status other than 200 is treated as a failure.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                String type = connection.getContentType();
                // Parameters are cut off, e.g. "audio/mpeg; charset=x" is compared as
                // "audio/mpeg".
                type = type == null ? "" : type.split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Refused type " + type + " for " + uri);
                }
                temp.getParentFile().mkdirs();
                boolean cancelled = false;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked after each read, so a cancel stops the copy before the chunk
                        // just read is written.
                        if (uri.equals(cancelledUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                if (cancelled) {
                    // The temp file is removed and an existing target is left untouched.
                    temp.delete();
                    result = new Intent(PREFIX + "broadcast.CANCELLED");
                } else if (!temp.renameTo(target)) {
                    throw new IOException("Cannot move the download to " + path);
                }
            } catch (IOException | RuntimeException e) {
                // Any failure, refused status or type included, deletes the partial temp file and
                // reports the exception's message.
                temp.delete();
                result = new Intent(PREFIX + "broadcast.ERROR")
                        .putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // AUTOPLAY is echoed on the final broadcast, whatever the outcome.
        broadcast(result.putExtra(EXTRA + "AUTOPLAY", autoplay), uri, path);
    }

    private void broadcast(Intent intent, String uri, String path) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path));
    }
}
