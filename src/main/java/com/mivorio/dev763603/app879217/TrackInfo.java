package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Tags of a track, as the track-info dialog shows them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String imageUrl;

    /**
     * Reads the tags of a file track with MediaMetadataRetriever: an asset (under the playlist's
     * asset folder) or a remote file. Null when the file has no artist, album or year.
     *
     * @throws IOException when the track cannot be opened
     */
    static TrackInfo read(Context context, String folder, AudioItem item) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = context.getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
                try {
                    // An asset's descriptor can cover a region of a larger file, so the offset and
                    // length limit the retriever to the track's own bytes.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                retriever.setDataSource(item.url, new HashMap<String, String>());
            }
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // tag() turns a missing tag into "", so the joined string is empty only when artist,
            // album and year are all missing or blank.
            return (trackInfo.artist + trackInfo.album + trackInfo.year).length() > 0 ? trackInfo : null;
        } catch (RuntimeException e) {
            // Not a media file the retriever can read, or unreachable
            throw new IOException("Cannot open " + item.url, e);
        } finally {
            try {
                // Runs on every path, including the rethrown IOException, so the retriever is
                // released exactly once.
                retriever.release();
            } catch (Exception e) {
                // Nothing left to free.
            }
        }
    }

    /**
     * Never returns null: a missing tag is "" and a present one is trimmed.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
