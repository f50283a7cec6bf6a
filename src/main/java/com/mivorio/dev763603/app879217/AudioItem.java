package com.mivorio.dev763603.app879217;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Parcelable so it can travel in intents (e.g. to SetRingtoneService).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The values are those of a screen's {@code *_track_types} string
     * array, one per entry of its {@code *_track_files} array (case and surrounding blanks ignored):
     * <ul>
     * <li>{@code stream}: a live stream URL (e.g. a Shoutcast station); played, never cached;</li>
     * <li>{@code asset}: a file name under the playlist's asset folder;</li>
     * <li>{@code remote}: the http(s) URL of an audio file; it may be cached;</li>
     * <li>{@code podcast}: the http(s) URL of a podcast RSS feed. It is not a track: expanding the
     * playlist fetches the feed and puts its episodes (remote files) in its place.</li>
     * </ul>
     * An empty type counts as {@code remote} for an http(s) URL and as {@code asset} otherwise.
     */
    public enum Source {
        /**
         * The type string of FEED is "podcast", not its name. Parcels carry name(), while the
         * string arrays hold type, so renaming a constant or a type string affects different
         * things.
         */
        STREAM("stream"), ASSET("asset"), REMOTE("remote"), FEED("podcast");

        public final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @param type a value of a {@code *_track_types} array
         * @param file the matching {@code *_track_files} entry, used only when the type is empty
         * @throws IllegalArgumentException for an unknown type
         */
        public static Source fromType(String type, String file) {
            String value = (type == null) ? "" : type.trim();
            if (value.isEmpty()) {
                return isHttpUrl(file) ? REMOTE : ASSET;
            }
            for (Source source : values()) {
                // Matching ignores case, so "Podcast" gives FEED.
                if (source.type.equalsIgnoreCase(value)) {
                    return source;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + type);
        }
    }

    /**
     * One shared instance with public mutable fields. Callers of empty() must not change it, or
     * every later empty() sees the change.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /** An item that is no track: empty title and url. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote audio file, which can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** The url is a web address worth sharing (streams and remote files). */
    public boolean isWebLink() {
        return isHttpUrl(url);
    }

    /** Same track: same url and title. */
    public boolean isSameAs(AudioItem other) {
        // Artist, album, description and source are not compared.
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a non-null do not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    static boolean isHttpUrl(String s) {
        return s != null && (s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Reads must follow the order of writeToParcel exactly. The source must not be null when
     * parcelled, since name() and valueOf need a value.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
