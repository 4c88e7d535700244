package com.selvolor.allbirdsoundsready;

/**
 * How the screen plays its tracks: streamed from where they are.
 */
enum PlaybackMode {
    STREAM
}
