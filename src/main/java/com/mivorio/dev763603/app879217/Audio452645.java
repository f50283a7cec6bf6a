package com.mivorio.dev763603.app879217;

import android.widget.Toast;

/**
 * The screen Audio452645: its playlist through Audio452645_PlaylistManager, played through
 * AudioService (PlaylistScreen). Its track info, shown by its nested callbacks below, is the title,
 * artist, album and year, a live stream's status, and the track's description.
 */
public class Audio452645 extends PlaylistScreen {
    // Dialog 2's fields, filled by showTrackInfo and the nested callbacks
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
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

    /** Clears the running lookup. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Dialog 2 opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Clears the item the lookup was for. */
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /** Shows a live stream's status in dialog 2; called on the lookup's thread. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared at once on the lookup's thread; the dialog work waits for the posted runnable.
        clearTrackInfoTask();
        clearPendingTrackInfoItem();
        // Dialogs are removed and shown only inside this posted runnable, never directly on the
        // lookup's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                trackTitle = getStreamTitle(item, result);
                // A stream status has no artist, album or year, so these are blanked rather than
                // kept from an earlier track.
                trackArtist = trackAlbum = trackYear = "";
                // The stream's status takes the Shoutcast line.
                trackShoutcast = getStreamStatus(result);
                trackDescription = item.description;
                resetTrackInfoScroll();
                // Set only after every field holds this stream's values, so fillTrackInfo reads
                // one complete set.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    void fillTrackInfo() {
        // Until a lookup sets showingTrackInfo, dialog 2's lines are left unfilled.
        if (showingTrackInfo) {
            showTrackInfoLines(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
        }
    }

    /**
     * Resolves a stream URL for one item; a result goes to the activity, a failure only records a
     * message for codes -3 and -1.
     */
    static final class StatusCallback implements HtmlMetadataTask.ResolveCallback {
        final Audio452645 activity;
        final AudioItem item;

        StatusCallback(Audio452645 that, AudioItem audioItem) {
            activity = that;
            item = audioItem;
        }

        @Override
        public void onResolved(LoadResult result) {
            activity.showTrackInfo(item, result);
        }

        @Override
        public void onFailed(String errMsg, int errCode) {
            // Only error codes -3 and -1 keep their message.
            if (errCode == HtmlMetadataTask.ERROR_HTTP_STATUS || errCode == HtmlMetadataTask.ERROR_NOT_A_STATUS_LINE) {
                // Each recorded message replaces the previous one.
                activity.errorMessage = errMsg;
            }
        }
    }

    /**
     * Title and description always come from the item; only artist, album and year come from the
     * tags.
     */
    static final class TagsCallback implements TrackInfoCallback {
        final Audio452645 activity;
        final AudioItem item;

        TagsCallback(Audio452645 that, AudioItem audioItem) {
            activity = that;
            item = audioItem;
        }

        /**
         * Fills the track fields from the fetched info, or blanks artist, album and year when none
         * came back, then resets the scroll and shows the info dialog.
         */
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.clearTrackInfoTask();
            activity.trackTitle = item.title;
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackYear = trackInfo.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // Tags carry no stream status, so one left from an earlier lookup is cleared.
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            // The pending item is cleared only after the fields are set; FieldsRunnable clears it
            // first.
            activity.clearPendingTrackInfoItem();
            activity.showDialog(2);
        }
    }

    static final class FieldsRunnable implements Runnable {
        final Audio452645 activity;
        final AudioItem item;

        FieldsRunnable(Audio452645 that, AudioItem audioItem) {
            activity = that;
            item = audioItem;
        }

        /**
         * Same as the info path but with all metadata blanked; dialog 2, shown last, is filled from
         * these fields.
         */
        public void run() {
            activity.removeDialog(3);
            activity.clearTrackInfoTask();
            activity.clearPendingTrackInfoItem();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Changes no track field and not showingTrackInfo.
     */
    static final class ErrorRunnable implements Runnable {
        final Audio452645 activity;

        ErrorRunnable(Audio452645 that) {
            activity = that;
        }

        /**
         * Closes dialog 3 and tells the user track info could not be fetched.
         */
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
