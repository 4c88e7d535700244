package com.selvolor.allbirdsoundsready;

/**
 * The download cache: for each track URI where its file is kept, how far its download got and
 * what state it is in.
 */
public interface AudioCacheStore {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    boolean contains(String uri);

    /** The track's file has been downloaded. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    void setProgress(String uri, int progress);

    String getPath(String uri);

    /** Where a download goes until it is complete. */
    String getTempPath(String uri);

    /** A new file name under the cache directory for the track. */
    String generatePath(String uri);

    void setStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
