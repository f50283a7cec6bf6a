/*
 * Handles an HTML metadata lookup for one item. A resolved result goes to the activity's
 * showTrackInfo. A failure only keeps the HTML, and only for the two status-line errors.
 */
package com.mivorio.dev763603.app879217;

final class TrackResultCallback implements HtmlMetadataTask.ResolveCallback {
    final Audio452648 audio;
    final AudioItem item;

    TrackResultCallback(Audio452648 audio1, AudioItem item1)
    {
        audio = audio1;
        item = item1;
    }

    @Override
    public final void onResolved(LoadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String html, int reason)
    {
        if(reason == HtmlMetadataTask.ERROR_HTTP_STATUS || reason == HtmlMetadataTask.ERROR_NOT_A_STATUS_LINE)
            audio.lastBadHtml = html;
    }
}
