package com.mivorio.dev763603.app879217;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class ImageMetadataTask extends MetadataTask<String> {

    public ImageMetadataTask(MetadataFinishListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        String url = urls[0];
        if (url == null || url.length() == 0) {
            return LoadResult.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return LoadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
