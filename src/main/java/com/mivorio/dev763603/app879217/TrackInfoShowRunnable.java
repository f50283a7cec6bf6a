/*
 * Shows the track-info dialog with only the item's title and description and every other field
 * empty, after closing the progress dialog and clearing the pending task and item.
 */
package com.mivorio.dev763603.app879217;

final class TrackInfoShowRunnable implements Runnable {
    final Audio452648 audio;
    final AudioItem item;

    TrackInfoShowRunnable(Audio452648 audio1, AudioItem item1) {
        audio = audio1;
        item = item1;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio452648.DIALOG_GETTING_TRACKINFO);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Starts the dialog scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio452648.DIALOG_TRACKINFO);
    }
}
