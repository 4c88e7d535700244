package com.selvolor.allbirdsoundsready;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands it to its listener on the main thread;
 * StreamMetadata.none() when nothing is known.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfoReady(StreamMetadata metadata);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfoReady(metadata != null ? metadata : StreamMetadata.none());
    }
}
