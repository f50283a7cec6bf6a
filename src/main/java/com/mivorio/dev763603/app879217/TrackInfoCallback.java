package com.mivorio.dev763603.app879217;

/** Receives the tags of a track; trackInfo is null when none could be read. */
public interface TrackInfoCallback {
    /**
     * TrackInfo.read returns null when artist, album and year are all empty.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
