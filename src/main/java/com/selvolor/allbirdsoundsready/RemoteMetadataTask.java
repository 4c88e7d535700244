/*
 * Runs in the background: derives the status page URL from the stream URL's scheme, host and port,
 * fetches it with ten-second timeouts, strips tags and splits the body into seven fields for a
 * StreamMetadata. A non-200 answer, a body with too few fields, a number that does not parse or
 * any I/O failure yields StreamMetadata.none().
 */
package com.selvolor.allbirdsoundsready;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, "7.html" on the stream's own server. Its body holds, comma
 * separated: current listeners, status (1 online), peak listeners, maximum listeners, unique
 * listeners, bit rate and the song title.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(uris[0]);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.none();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancel stops reading; the partial body then gives whatever the field count and
                // number parsing below make of it.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            String body = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            // A limit of 7 keeps commas in the song title: "3,1,9,100,5,128,A, B" gives the title
            // "A, B".
            String[] fields = body.split(",", 7);
            if (fields.length < 7) {
                return StreamMetadata.none();
            }
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            // The bit rate is stored as the page states it, with no division by 1000 as the file
            // reader does.
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
