package com.mivorio.dev763603.app879217;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: reads what there is to know about a track on a background
 * thread and hands it to the listener on the main thread, unless the task was cancelled. A lookup
 * that finds nothing gives LoadResult.empty().
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, LoadResult> {

    public interface MetadataFinishListener {
        /**
         * @param item always null: a task is created with only its listener and does not know
         *             the item, so the listener uses the item it asked about
         * @param result what was found, LoadResult.empty() when nothing was
         */
        void onFinish(AudioItem item, LoadResult result);
    }

    private final MetadataFinishListener listener;

    protected MetadataTask(MetadataFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (listener != null) {
            // item is always null; a null result reaches the listener as LoadResult.empty().
            listener.onFinish(null, result != null ? result : LoadResult.empty());
        }
    }

    /**
     * The tags of a track (AssetInfoTask, ImageMetadataTask) through setDataSource; a source the
     * retriever cannot read gives LoadResult.empty(). HtmlMetadataTask reads a stream instead.
     */
    @Override
    protected LoadResult doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A subclass that does not override setDataSource throws here and gives
            // LoadResult.empty().
            setDataSource(retriever, sources[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return LoadResult.empty();
        } finally {
            try {
                // Runs on every path to free the retriever; an exception while releasing is
                // ignored.
                retriever.release();
            } catch (Exception e) {
                // Nothing left to free.
            }
        }
    }

    /** Points the retriever at the track whose tags doInBackground reads. */
    void setDataSource(MediaMetadataRetriever retriever, Params source) {
        // An IllegalArgumentException, caught in doInBackground as a RuntimeException.
        throw new IllegalArgumentException("No track to read tags from");
    }

    /**
     * The tags of the retriever's data source as a LoadResult: the title "artist - title" (or
     * whichever of the two is there) and the bitrate in kbit/s; status 1, as the file could be
     * opened. A source with neither title, artist nor bitrate gives LoadResult.empty().
     */
    private static LoadResult readTags(MediaMetadataRetriever retriever) {
        String title = trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String artist = trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        int bitrate = 0;
        try {
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (value != null) {
                // The tag is in bit/s and is truncated to kbit/s: "128000" gives 128 and "127999"
                // gives 127.
                bitrate = (int) (Long.parseLong(value.trim()) / 1000);
            }
        } catch (NumberFormatException e) {
            bitrate = 0;
        }
        // Found nothing: the shared empty result, with status 0.
        if (title.length() == 0 && artist.length() == 0 && bitrate == 0) {
            return LoadResult.empty();
        }
        LoadResult result = new LoadResult();
        result.status = 1;
        result.bitrate = bitrate;
        // E.g. artist "A" and title "B" give "A - B"; with only one of them, that one alone.
        if (artist.length() > 0 && title.length() > 0) {
            result.title = artist + " - " + title;
        } else {
            result.title = artist.length() > 0 ? artist : title;
        }
        return result;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
