package com.mivorio.dev763603.app879217;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class ImageMetadataTask extends MetadataTask<String> {

    public ImageMetadataTask(MetadataFinishListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The overload with headers opens the URL as a network source; no extra headers are sent.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
