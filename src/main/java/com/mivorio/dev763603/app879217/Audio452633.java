/*
 * Fills dialog 2's fields along one of three paths and then opens it: showTrackInfo for a live
 * stream's status, TagsCallback for a track's tags, and FieldsRunnable when only the item itself
 * is known. Each path removes dialog 3, clears the base screen's trackInfoTask and
 * pendingTrackInfoItem, resets the scroll and sets shareInfoReady before showDialog(2).
 * fillTrackInfo then reads these fields. ErrorRunnable removes dialog 3 and shows a toast without
 * opening dialog 2.
 */
package com.mivorio.dev763603.app879217;

import android.widget.Toast;

/**
 * The screen Audio452633: its playlist through Audio452633_PlaylistManager, played through
 * AudioService (PlaylistScreen). Its track info, shown by its nested callbacks below, is the title,
 * artist and album, a live stream's status, and the track's link.
 */
public class Audio452633 extends PlaylistScreen {
    // Dialog 2's fields, filled by showTrackInfo and the nested callbacks
    String shareTitle;
    String shareArtist;
    String shareAlbum;
    String shareImageUrl;
    String shareMessage;
    String shareLink;
    /**
     * Stays false until one of the three paths has filled the fields, so fillTrackInfo writes
     * nothing before then; no shown code sets it back to false.
     */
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
        return new StatusCallback(this, item);
    }

    @Override
    TrackInfoCallback createTagsCallback(AudioItem item) {
        return new TagsCallback(this, item);
    }

    @Override
    Runnable createFieldsRunnable(AudioItem item) {
        return new FieldsRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new ErrorRunnable(this);
    }

    /** Shows a live stream's status in dialog 2; called on the lookup's thread. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // These two are cleared at once on the lookup's thread; the share fields are only set
        // inside the posted runnable.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The dialog calls and the share fields are handled on the main thread, where
        // fillTrackInfo reads them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                shareTitle = getStreamTitle(item, result);
                // A stream has no tags, so artist, album and image all become "" through the
                // chained assignment.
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
        // Without this guard, an early dialog 2 would be filled with null fields.
        if (shareInfoReady) {
            // The link takes the description's place
            showTrackInfoLines(shareTitle, shareArtist, shareAlbum, "", shareMessage, shareLink);
        }
    }

    /**
     * Created per item by createStatusCallback; a resolved status goes to showTrackInfo, and a
     * failure only records its message.
     */
    static final class StatusCallback implements HtmlMetadataTask.ResolveCallback
    {
        final AudioItem item;
        final Audio452633 audio;
        StatusCallback(final Audio452633 audio, final AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(final LoadResult result)
        {
            this.audio.showTrackInfo(this.item, result);
        }

        @Override
        public final void onFailed(final String error, final int errorType)
        {
            // Only these two error types overwrite trackLoadError. Any other type leaves the
            // previous message in place, and no path here opens a dialog on failure.
            switch (errorType)
            {
                case HtmlMetadataTask.ERROR_HTTP_STATUS:
                case HtmlMetadataTask.ERROR_NOT_A_STATUS_LINE:
                    this.audio.trackLoadError = error;
                    break;
                default:
                    break;
            }
        }
    }

    static final class TagsCallback implements TrackInfoCallback
    {
        final AudioItem item;
        final Audio452633 audio;
        TagsCallback(final Audio452633 audio, final AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.shareTitle = this.item.title;
            // A null trackInfo still opens dialog 2, with the title and link but blank tags.
            if (trackInfo != null)
            {
                this.audio.shareArtist = trackInfo.artist;
                this.audio.shareAlbum = trackInfo.album;
                this.audio.shareImageUrl = trackInfo.imageUrl;
            }
            else
            {
                this.audio.shareArtist = "";
                this.audio.shareAlbum = "";
                this.audio.shareImageUrl = "";
            }
            // The tags path has no stream status, so the message line is empty.
            this.audio.shareMessage = "";
            this.audio.shareLink = this.item.url;
            this.audio.trackInfoScrollY = 0;
            this.audio.shareInfoReady = true;
            this.audio.pendingTrackInfoItem = null;
            this.audio.showDialog(2);
        }
    }

    static final class FieldsRunnable implements Runnable
    {
        final AudioItem item;
        final Audio452633 audio;
        FieldsRunnable(final Audio452633 audio, final AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // This is the fallback used when track info cannot be fetched: the item's title and link
            // are shown and every other field is left blank.
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.pendingTrackInfoItem = null;
            this.audio.shareTitle = this.item.title;
            this.audio.shareArtist = this.audio.shareAlbum = this.audio.shareImageUrl = this.audio.shareMessage = "";
            this.audio.shareLink = this.item.url;
            this.audio.trackInfoScrollY = 0;
            this.audio.shareInfoReady = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Leaves the share fields and shareInfoReady untouched, so the last filled info stays in place
     * and dialog 2 is not opened.
     */
    static final class ErrorRunnable implements Runnable
    {
        final Audio452633 audio;
        ErrorRunnable(final Audio452633 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
