package com.mivorio.dev763603.app879217;

final class Audio452642TagsCallback implements TrackInfoCallback {
	final Audio452642 activity;
	final AudioItem item;

	Audio452642TagsCallback(Audio452642 that, AudioItem audioItem) {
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
		activity.metadataTask = null;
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
		activity.scrollY = 0;
		activity.showingTrackInfo = true;
		// pendingTrack is cleared only after the fields are set; the fallback path clears it
		// first.
		activity.pendingTrack = null;
		activity.showDialog(2);
	}
}
