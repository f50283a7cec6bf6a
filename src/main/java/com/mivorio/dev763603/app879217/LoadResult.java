package com.mivorio.dev763603.app879217;

/**
 * What a track-info lookup found. For a live stream these are the fields of the Shoutcast status
 * line, the comma-separated body of the server's /7.html:
 * {@code currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,title}.
 * For a file, the title comes from its tags ("artist - title") and the bitrate from the file.
 * A lookup that found nothing gives the one shared {@link #empty()} instance.
 */
public class LoadResult {
    /**
     * Shared by every lookup that found nothing: its fields are public and writable, and a write
     * to it would show in every empty result.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** 1 when the stream's source is up (or a file could be read), 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Set by the lookup tasks in this package; getTitle turns null into "".
     */
    String title = "";

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song now playing (the stream's title, or a file's tags); never null. */
    public String getTitle() {
        return title != null ? title : "";
    }
}
