/*
 * Finishes a track-info lookup on the activity. It closes the progress dialog, clears the running
 * task and pending item, fills the track-info fields from the item and the returned info, and
 * opens the track-info dialog.
 */
package com.mivorio.dev763603.app879217;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Audio452648 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio452648 audio1, AudioItem item1)
    {
        audio = audio1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio452648.DIALOG_GETTING_TRACKINFO);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year empty and only the
        // item's title and description shown.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio452648.DIALOG_TRACKINFO);
    }
}
