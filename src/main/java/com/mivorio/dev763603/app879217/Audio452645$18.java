package com.mivorio.dev763603.app879217;

final class Audio452645$18 implements Runnable {
	final Audio452645 activity;
	final AudioItem item;
	
	Audio452645$18(Audio452645 that, AudioItem audioItem) {
		activity = that;
		item = audioItem;
	}
	
	/**
	 * Same as the info path but with all metadata blanked; dialog 2, shown last, is filled from
	 * these fields.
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
