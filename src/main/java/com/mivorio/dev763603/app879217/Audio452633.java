package com.mivorio.dev763603.app879217;

/**
 * The screen Audio452633: its playlist through Audio452633_PlaylistManager, played through
 * AudioService (PlaylistScreen). Its track info, shown by its pieces $16..$19, is the title,
 * artist and album, a live stream's status, and the track's link.
 */
public class Audio452633 extends PlaylistScreen {
    // Dialog 2's fields, filled by showTrackInfo and the pieces
    String shareTitle;
    String shareArtist;
    String shareAlbum;
    String shareImageUrl;
    String shareMessage;
    String shareLink;
    boolean shareInfoReady;
    /** The text of the last status page that was no status line, or of the server's HTTP error. */
    volatile String trackLoadError;

    public Audio452633() {
        super(Audio452633_PlaylistManager.class, "Audio452633", "Audio452633/playlist_879217_763603_452633",
                R.string.Audio452633_activity_title, R.array.Audio452633_track_files, R.array.Audio452633_track_titles,
                R.array.Audio452633_track_descriptions, R.array.Audio452633_track_types, R.layout.audio_list_row_audio452633);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio452633_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio452633_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlMetadataTask.ResolveCallback createStatusCallback(AudioItem item) {
        return new Audio452633$16(this, item);
    }

    @Override
    TrackInfoCallback createTagsCallback(AudioItem item) {
        return new Audio452633$17(this, item);
    }

    @Override
    Runnable createFieldsRunnable(AudioItem item) {
        return new Audio452633$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio452633$19(this);
    }

    /** Shows a live stream's status in dialog 2; called on the lookup's thread. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                shareTitle = getStreamTitle(item, result);
                shareArtist = shareAlbum = shareImageUrl = "";
                shareMessage = getStreamStatus(result);
                shareLink = item.url;
                trackInfoScrollY = 0;
                shareInfoReady = true;
                showDialog(2);
            }
        });
    }

    @Override
    void fillTrackInfo() {
        if (shareInfoReady) {
            // The link takes the description's place
            showTrackInfoLines(shareTitle, shareArtist, shareAlbum, "", shareMessage, shareLink);
        }
    }
}
