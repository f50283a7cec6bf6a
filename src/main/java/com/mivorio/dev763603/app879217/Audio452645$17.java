package com.mivorio.dev763603.app879217;

final class Audio452645$17 implements TrackInfoCallback {
	final Audio452645 activity;
	final AudioItem item;

	Audio452645$17(Audio452645 that, AudioItem audioItem) {
		activity = that;
		item = audioItem;
	}

	/**
	 * Fills the track fields from the fetched info, or blanks artist, album and genre when none
	 * came back, then prepares and marks play requested.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackState();
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.prepareTrack();
		activity.playRequested = true;
		activity.refreshDisplay();
		activity.showDialog(2);
	}
}
