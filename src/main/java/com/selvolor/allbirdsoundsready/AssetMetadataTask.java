/*
 * Reads an asset track's title and bit rate in the background by pointing a MediaMetadataRetriever
 * at the asset's byte range and handing it to FileMetadataTask.read.
 */
package com.selvolor.allbirdsoundsready;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What an asset track's file tells of itself: its title and bit rate.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the package file, so the start offset and length keep the
            // retriever inside this track's bytes.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(),
                    fds[0].getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // An unreadable asset gives StreamMetadata.none() rather than failing the task.
            return StreamMetadata.none();
        } finally {
            try {
                retriever.release();
                fds[0].close();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }
}
