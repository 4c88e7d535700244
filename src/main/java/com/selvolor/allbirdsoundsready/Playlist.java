package com.selvolor.allbirdsoundsready;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current track, the order it plays in and how it repeats.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ALL_TRACKS, ONE_TRACK }

    public enum ExpandPolicy { AUTOMATIC }

    /**
     * Why the list moves on: the listener asked for the next track, or the last one ended.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static Random random;

    public String id;
    public String name;
    public String sourceName;
    /** Asset folder of the tracks; null or empty for the root of the assets. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indices in the order a shuffled list plays them. */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String source;
    public String path;
    public String prefix;
    public String extra;
    private int index = -1;

    Playlist() {
    }

    /**
     * The list that file holds, as its load read it.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.toJson());
    }

    private Playlist(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        sourceName = json.optString("sourceName", null);
        folder = json.optString("folder", null);
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", playbackOrder.name()));
        sortOrder = json.optString("sortOrder", null);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expandPolicy = ExpandPolicy.valueOf(json.optString("expandPolicy", expandPolicy.name()));
        source = json.optString("source", null);
        path = json.optString("path", null);
        prefix = json.optString("prefix", null);
        extra = json.optString("extra", null);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), o.optString("type", null));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        index = json.optInt("index", -1);
    }

    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject().put("id", id).put("name", name)
                    .put("sourceName", sourceName).put("folder", folder)
                    .put("playbackOrder", playbackOrder.name()).put("sortOrder", sortOrder)
                    .put("repeatMode", repeatMode.name()).put("expandPolicy", expandPolicy.name())
                    .put("source", source).put("path", path).put("prefix", prefix)
                    .put("extra", extra).put("index", index);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.stream.type)
                        .put("artist", item.artist).put("album", item.album)
                        .put("year", item.year));
            }
            json.put("items", array);
            if (shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(shuffleOrder));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the calling screen has a saved list on file: "<screen>_playlist.json".
     */
    static boolean hasSaved(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json")
                .exists();
    }

    /**
     * Makes the random source that shuffling draws from.
     */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String uriAt(int i) {
        AudioItem item = itemAt(i);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the current track, -1 when there is none.
     */
    public int currentIndex() {
        return index;
    }

    public AudioItem currentItem() {
        return itemAt(index);
    }

    public void setIndex(int i) {
        index = i;
    }

    /**
     * True for the current track while a player holds it, playing, preparing or paused.
     */
    public boolean isNowPlaying(int i) {
        return i == index && isValidIndex(i) && playerState != AudioService.PlayerState.Stopped;
    }

    /**
     * Same list: both have the same id.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random order in which every track appears exactly once.
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private List<Integer> order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in playing order. A track that ended plays again under ONE_TRACK; at
     * the end of the order the list starts over, except when a track ended with repeat OFF. With
     * no current track the first in order becomes current.
     *
     * @return false when nothing follows: the list is empty, or it ended with repeat OFF.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(index)) {
            return true;
        }
        List<Integer> order = order();
        int position = order.indexOf(index);
        if (position == -1) {
            index = order.get(0);
        } else if (position + 1 < order.size()) {
            index = order.get(position + 1);
        } else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF) {
            index = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before the current one in playing order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = order();
        int position = order.indexOf(index);
        if (position == -1) {
            index = order.get(0);
        } else {
            index = order.get((position + order.size() - 1) % order.size());
        }
    }

    /**
     * Builds a playlist from the parallel track arrays of the resources.
     */
    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES, ASSET, FILE }

        public String id;
        public String name;
        public BuilderSource source = BuilderSource.RESOURCES;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public PlaybackOrder initialOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode initialRepeatMode = RepeatMode.OFF;
        public String sourceName;
        public String playlistSource;
        public String prefix;
        public String path;
        public String extra;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean active;
        private volatile boolean cancelled;

        /**
         * A builder for the calling screen's list, named by the screen's title.
         */
        public PlaylistBuilder(Context context) {
            name = context instanceof Activity ? String.valueOf(((Activity)context).getTitle())
                    : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Entry i of each array describes track i; a missing entry reads as empty.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(types, i)));
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /**
         * The list, or null when cancelled; a cancelled build stays active.
         */
        public Playlist build() {
            active = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.sourceName = sourceName;
            playlist.expandPolicy = expandPolicy;
            playlist.playbackOrder = initialOrder;
            playlist.repeatMode = initialRepeatMode;
            playlist.source = playlistSource;
            playlist.prefix = prefix;
            playlist.path = path;
            playlist.extra = extra;
            for (AudioItem track : tracks) {
                if (cancelled) {
                    return null;
                }
                playlist.items.add(track);
            }
            if (initialOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            boolean stopped = cancelled;
            active = stopped;
            return stopped ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * True from the start of a build until it ends, and after a cancelled build.
         */
        public boolean isActive() {
            return active;
        }
    }

    /**
     * A playlist as saved in the app's files: JSON with the time it was written.
     */
    public static class PlaylistFile {

        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isActive() {
            return state == State.LOADING || state == State.SAVING;
        }

        /**
         * Reads the named file of the app's files. A cancel while reading leaves the state
         * CANCELLED and nothing loaded.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getJSONObject("playlist"));
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (JSONException | RuntimeException e) {
                state = State.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }

        /**
         * Writes the playlist stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
