package com.selvolor.allbirdsoundsready;

/**
 * What a track or a live stream tells about itself. none() stands for nothing known.
 */
public class StreamMetadata {

    private static final StreamMetadata NONE = new StreamMetadata("");

    /** Non-zero while a stream's source is connected. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String title;

    StreamMetadata(String title) {
        this.title = title != null ? title : "";
    }

    public static StreamMetadata none() {
        return NONE;
    }

    public String getTitle() {
        return title;
    }
}
