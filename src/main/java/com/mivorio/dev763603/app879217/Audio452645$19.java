package com.mivorio.dev763603.app879217;

import android.widget.Toast;

final class Audio452645$19 implements Runnable {
	final Audio452645 activity;

	Audio452645$19(Audio452645 that) {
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
