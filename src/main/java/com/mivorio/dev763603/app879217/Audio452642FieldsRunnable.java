/*
 * Fills the activity's track fields from an item, clears its pending metadata task and track, and
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev763603.app879217;

final class Audio452642FieldsRunnable implements Runnable {
	final Audio452642 activity;
	final AudioItem item;
	
	Audio452642FieldsRunnable(Audio452642 that, AudioItem audioItem) {
		activity = that;
		item = audioItem;
	}
	
	/**
	 * Same as the info path but with all metadata blanked.
	 */
	public void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingTrack = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The scroll resets so the info dialog opens at its top.
		activity.scrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
