/*
 * One track's download-cache record: its file path, progress, status and whether the file is
 * complete; empty() gives a record with an empty path and status NONE.
 */
package com.selvolor.allbirdsoundsready;

/**
 * One track's entry in the download cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        STOPPED, PAUSED
    }

    public String path = "";
    public int progress;
    public CacheState status = CacheState.NONE;
    public boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
