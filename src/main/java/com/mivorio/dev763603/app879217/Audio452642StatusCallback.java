/*
 * Passes a metadata resolve back to the activity: success hands the item and result to
 * showTrackInfo, and failure only records the message for the HTTP-status and status-line errors.
 */
package com.mivorio.dev763603.app879217;

final class Audio452642StatusCallback implements HtmlMetadataTask.ResolveCallback {
	final Audio452642 activity;
	final AudioItem item;
	
	Audio452642StatusCallback(Audio452642 that, AudioItem audioItem) {
		activity = that;
		item = audioItem;
	}

	@Override
	public void onResolved(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onFailed(String errMsg, int errCode) {
		// Only error codes -3 and -1 keep their message.
		if (errCode == HtmlMetadataTask.ERROR_HTTP_STATUS || errCode == HtmlMetadataTask.ERROR_NOT_A_STATUS_LINE) {
			activity.lastBadHtml = errMsg;
		}
	}
}
