package com.selvolor.allbirdsoundsready;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * What a track's file, on the device or at a URL, tells of itself: its title and bit rate.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(AudioItem.normalize(uri));
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.none();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    /**
     * The retriever's title and bit rate (bit/s, given in kbit/s); none() when it has neither.
     */
    static StreamMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null || title.isEmpty()) && bitrate == null) {
            return StreamMetadata.none();
        }
        StreamMetadata metadata = new StreamMetadata(title);
        if (bitrate != null) {
            metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return metadata;
    }
}
