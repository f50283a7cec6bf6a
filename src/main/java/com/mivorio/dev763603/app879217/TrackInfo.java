package com.mivorio.dev763603.app879217;

/** Tags of a track, as the track-info dialog shows them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String imageUrl;
}
