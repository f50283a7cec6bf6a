package com.mivorio.dev763603.app879217;

final class Audio452642$18 implements Runnable {
	final Audio452642 activity;
	final AudioItem item;
	
	Audio452642$18(Audio452642 that, AudioItem audioItem) {
		activity = that;
		item = audioItem;
	}
	
	/**
	 * Same as the info path but with all metadata blanked; the display is refreshed before the
	 * fields are set, so it shows the cleared state.
	 */
	public void run() {
		activity.removeDialog(3);
		activity.clearTrackState();
		activity.refreshDisplay();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.prepareTrack();
		activity.playRequested = true;
		activity.showDialog(2);
	}
}
