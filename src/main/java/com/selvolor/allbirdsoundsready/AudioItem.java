package com.selvolor.allbirdsoundsready;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the track-types array: an asset of the app, a file
 * on the device, a remote file that can be downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in R.array.Audio250999_track_types.
     */
    public enum Kind {
        ASSET("asset"), FILE("file"), DOWNLOAD("download"), STREAM("stream");

        final String type;

        Kind(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The kind a track-types entry names; asset for an entry it does not know.
         */
        static Kind of(String type) {
            for (Kind kind : values()) {
                if (kind.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return kind;
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind stream;

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = Kind.of(type);
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    /**
     * A file of its own that can be named: one on the device or one to download.
     */
    boolean hasFile() {
        return stream == Kind.FILE || stream == Kind.DOWNLOAD;
    }

    boolean isDownloadable() {
        return stream == Kind.DOWNLOAD;
    }

    boolean isAsset() {
        return stream == Kind.ASSET;
    }

    /**
     * Where an asset track lies in the app's assets: under the list's folder when it has one.
     */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * The URI trimmed, without a file:// scheme and without a trailing slash, so that two ways of
     * writing one place compare equal.
     */
    static String normalize(String uri) {
        String s = uri == null ? "" : uri.trim();
        if (s.regionMatches(true, 0, "file://", 0, 7)) {
            s = s.substring(7);
        }
        while (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Two items stand for the same track when their normalized URIs agree, ignoring case.
     */
    static boolean matches(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && stream == other.stream;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(stream.type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
