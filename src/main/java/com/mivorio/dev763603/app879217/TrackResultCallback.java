package com.mivorio.dev763603.app879217;

final class TrackResultCallback implements HtmlMetadataTask.ResultCallback {
    final Audio452648 audio;
    final AudioItem item;

    TrackResultCallback(Audio452648 audio1, AudioItem item1)
    {
        audio = audio1;
        item = item1;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        Audio452648.access$3300(audio, item, result);
    }

    @Override
    public final void onError(String html, int reason)
    {
        // Only reasons -3 and -1 keep the HTML for later; other errors are dropped.
        if(reason == -3 || reason == -1)
            audio.lastBadHtml = html;
    }
}
