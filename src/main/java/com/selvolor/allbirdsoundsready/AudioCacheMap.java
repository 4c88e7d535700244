/*
 * Keeps the download cache as a HashMap from track URI to CacheItem, guarded by the object's
 * monitor. Setters create an entry on first use, while getItem hands back an unstored empty item
 * for an unknown URI. Status changes go to one listener, only when the status really changes. As a
 * Parcelable, the map is written to a file by AudioCacheSaver and read back by AudioCacheLoader.
 */
package com.selvolor.allbirdsoundsready;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache in memory, kept in the app's external cache folder. It tells its listener of
 * every status change.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create for the setters, which hold the lock; in CREATOR the map is still local to one
     * thread.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so writing to it changes nothing and contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's external cache folder ("Android/data/<package>/cache"), in "audio".
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getTempPath(String uri) {
        String path = getPath(uri);
        // An empty path gives an empty temp path, not ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * The URI's last segment under the cache folder, prefixed by the URI's hash so that two
     * tracks of one name do not meet.
     */
    @Override
    public String generatePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x writes the hash as eight hex digits, e.g. hash 255 gives "000000ff_a_b.mp3" and
        // hash -1 gives "ffffffff_a_b.mp3".
        return new File(getCacheDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getPath();
    }

    @Override
    public void setStatus(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            entry(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        StatusListener toTell;
        synchronized (this) {
            CacheItem item = entry(uri);
            // Setting the status an entry already has tells nobody.
            if (item.status == status) {
                return;
            }
            item.status = status;
            // The listener is taken under the lock but called after it is released, so a listener
            // that calls back into the map does not run inside the lock.
            toTell = listener;
        }
        if (toTell != null) {
            toTell.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // A null path is stored as "".
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Layout is a count, then for each entry the URI, path, progress, status name and
        // downloaded flag as 1 or 0; CREATOR reads the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeString(e.getKey());
            out.writeString(e.getValue().path);
            out.writeInt(e.getValue().progress);
            out.writeString(e.getValue().status.name());
            out.writeInt(e.getValue().downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                // Stored by enum name, so a renamed CacheState constant makes valueOf throw, which
                // AudioCacheLoader reports as ERROR.
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
