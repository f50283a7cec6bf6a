package com.mivorio.dev763603.app879217;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped in the app's assets; the descriptor is closed afterwards. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataFinishListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            // Offset and length are needed because an asset's descriptor covers the whole package
            // file, not just this track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The retriever does not need the descriptor once the call returns.
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed.
            }
        }
    }
}
