/*
 * Runs for the activity when track info can't be fetched: it drops dialog 3 and shows a long toast
 * saying so.
 */
package com.mivorio.dev763603.app879217;

import android.widget.Toast;

final class Audio452642ErrorRunnable implements Runnable {
	final Audio452642 activity;

	Audio452642ErrorRunnable(Audio452642 that) {
		activity = that;
	}

	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
