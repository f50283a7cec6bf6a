package com.mivorio.dev763603.app879217;

/**
 * The screen Audio452645: its playlist through Audio452645_PlaylistManager, played through
 * AudioService (PlaylistScreen). Its track info, shown by its pieces $16..$19, is the title,
 * artist, album and year, a live stream's status, and the track's description.
 */
public class Audio452645 extends PlaylistScreen {
    // Dialog 2's fields, filled by resolveItem and the pieces; trackGenre holds the year
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean playRequested;
    /** The text of the last status page that was no status line, or of the server's HTTP error. */
    volatile String errorMessage;

    public Audio452645() {
        super(Audio452645_PlaylistManager.class, "Audio452645", "Audio452645/playlist_879217_763603_452645",
                R.string.Audio452645_activity_title, R.array.Audio452645_track_files, R.array.Audio452645_track_titles,
                R.array.Audio452645_track_descriptions, R.array.Audio452645_track_types, R.layout.audio_list_row_audio452645);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio452645_PlaylistManager.getCachedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio452645_PlaylistManager.setCachedPlaylist(playlist);
    }

    @Override
    HtmlMetadataTask.ResolveCallback createStatusCallback(AudioItem item) {
        return new Audio452645$16(this, item);
    }

    @Override
    TrackInfoCallback createTagsCallback(AudioItem item) {
        return new Audio452645$17(this, item);
    }

    @Override
    Runnable createFieldsRunnable(AudioItem item) {
        return new Audio452645$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio452645$19(this);
    }

    /** Clears the running lookup. */
    void clearTrackState() {
        trackInfoTask = null;
    }

    /** Dialog 2 opens at its top. */
    void prepareTrack() {
        trackInfoScrollY = 0;
    }

    /** Clears the item the lookup was for. */
    void refreshDisplay() {
        pendingTrackInfoItem = null;
    }

    /** Shows a live stream's status in dialog 2; called on the lookup's thread. */
    void resolveItem(final AudioItem item, final LoadResult result) {
        clearTrackState();
        refreshDisplay();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                trackTitle = getStreamTitle(item, result);
                trackArtist = trackAlbum = trackGenre = "";
                trackComment = getStreamStatus(result);
                trackDescription = item.description;
                prepareTrack();
                playRequested = true;
                showDialog(2);
            }
        });
    }

    @Override
    void fillTrackInfo() {
        if (playRequested) {
            showTrackInfoLines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
    }
}
