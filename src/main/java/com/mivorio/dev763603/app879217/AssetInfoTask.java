package com.mivorio.dev763603.app879217;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped in the app's assets; the descriptor is closed afterwards. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataFinishListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return LoadResult.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }
}
