package com.selvolor.allbirdsoundsready;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are always streamed from where they are: the app offers no other mode.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
