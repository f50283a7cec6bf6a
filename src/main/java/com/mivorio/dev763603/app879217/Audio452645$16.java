package com.mivorio.dev763603.app879217;

/**
 * Resolves a stream URL for one item; a result goes to the activity, a failure only records a
 * message for codes -3 and -1.
 */
final class Audio452645$16 implements HtmlMetadataTask.ResolveCallback {
	final Audio452645 activity;
	final AudioItem item;
	
	Audio452645$16(Audio452645 that, AudioItem audioItem) {
		activity = that;
		item = audioItem;
	}

	@Override
	public void onResolved(LoadResult result) {
		activity.resolveItem(item, result);
	}

	@Override
	public void onFailed(String errMsg, int errCode) {
		// Only error codes -3 and -1 keep their message.
		if (errCode == -3 || errCode == -1) {
			activity.errorMessage = errMsg;
		}
	}
}
