/*
 * Runs one download at a time on an IntentService worker thread. onHandleIntent reads the source
 * URI, destination path and options from the start Intent, then downloadFile fetches the file
 * through DownloadUtils. Each stage is reported as a local broadcast that carries the caller's
 * original extras, and a ProgressReporter broadcasts progress and answers whether to stop. Cancels
 * arrive in onStartCommand on the main thread and set volatile flags that the worker thread reads;
 * onDestroy sets the same flags. onCreate must run first, because every broadcast goes through the
 * LocalBroadcastManager it obtains.
 */
package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A background single-threaded file downloader.
 */
public class FileDownloader extends IntentService {

    /**
     * This method downloads a file from the specified URI.
     * NOTE: This method blocks while downloading, so it should be run in a background (i.e. async) thread.
     *
     * @param fromUri String containing the source URI of the file to download.
     * @param toPath String containing the name and/or path where the file is to be saved.
     * @param acceptHeader String to use in the Accept HTTP header.
     * @param unacceptableMimeTypes Collection of MIME types that are not acceptable.
     *                              May be null or empty, in which case any MIME type is acceptable.
     * @param overwrite If false, no download will be attempted if the destination file already exists.
     *
     * @return The File object for the file just downloaded (or already present), if
     *         successful, otherwise null.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        // Matches the check in onHandleIntent; a null here yields null and sends no broadcast.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            file = new File(toPath);
            // A directory target takes its file name from the URI, so a URI ending in
            // /files/report.pdf with toPath /sdcard/Download resolves to
            // /sdcard/Download/report.pdf.
            if (file.isDirectory()) { // toPath contains path only, so parse the filename out of fromUri
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    file = new File(file, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite false, an existing file counts as success: it is returned before any
            // lock or broadcast, and onHandleIntent then reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however often it was
                // acquired, so the release after the download and the one in finally stay
                // balanced, and isHeld guards both.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            // The absolute path is broadcast so that receivers learn the resolved file name when
            // toPath was a directory.
            String savedFilePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, savedFilePath);
            broadcastManager.sendBroadcast(intent);

            // Kept in a field so that onStartCommand and onDestroy can set its stopRequested flag
            // while DownloadUtils.download blocks this thread.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            return file;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), originalIntent);
        } finally {
            // Runs on every exit path after the lock is created, including the exception path.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    /**
     * Can be sent both by onStartCommand for a matching cancel and by onHandleIntent once the
     * interrupted download returns; the extras come from whichever Intent is passed.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }


    //region ************************** PUBLIC CLASS MEMBERS **************************

    private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev763603.app879217.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev763603.app879217.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev763603.app879217.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev763603.app879217.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev763603.app879217.FileDownloader.broadcast.ERROR";

    // Intent.action value to cancel the current download:
    public static final String ACTION_CANCEL = "com.mivorio.dev763603.app879217.FileDownloader.action.CANCEL";

    // Intent.extras read from the Intent that starts this service:
    public static final String EXTRA_FROM_URI = "com.mivorio.dev763603.app879217.extra.FROM_URI"; // type: String
    public static final String EXTRA_TO_PATH = "com.mivorio.dev763603.app879217.extra.TO_PATH"; // type: String
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev763603.app879217.extra.OVERWRITE"; // type: boolean
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev763603.app879217.extra.ACCEPT_HEADER"; // type: String
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev763603.app879217.extra.UNACCEPTABLE_MIME_TYPES"; // type: ArrayList<String>
    /**
     * Tells requests for the same URI apart when cancelling; 0 means unset and matches any
     * request.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev763603.app879217.extra.TIMESTAMP"; // type: long

    // Intent.extras that will be available in an Intent received with a broadcast action here:
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev763603.app879217.extra.PROGRESS_BYTES"; // type: long
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev763603.app879217.extra.TOTAL_BYTES"; // type: long
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE"; // type: String

    //endregion


    //region ************************** PRIVATE CLASS MEMBERS **************************

    LocalBroadcastManager broadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, so these three fields are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    ProgressReporter progressListener;

    //endregion


    // Broadcasts download progress; its callbacks run on the service's worker thread.
    private final class ProgressReporter implements DownloadUtils.DownloadProgressListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, which makes getChunkSize fall back to its
         * minimum.
         */
        private long totalBytes;
        volatile boolean stopRequested;
        ProgressReporter(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }
        @Override
        public final void setTotalBytes(long count) {
            totalBytes = count;
        }
        @Override
        public final int getChunkSize() {
            // Reports every 5% of the total but at least every 2 MB: 100 MB gives 5 MB chunks,
            // while 10 MB gives 0.5 MB, which is raised to 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5%, min 2 MB
        }
        @Override
        public final boolean onProgress(long bytes) {
            // Once a stop is requested, no more progress is broadcast, and the true return tells
            // DownloadUtils the listener wants the transfer stopped.
            if (!stopRequested) {
                broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
            }
            return stopRequested;
        }

        /**
         * Each progress broadcast repeats the caller's extras and adds the URI, the bytes so far
         * and the total.
         */
        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction(FileDownloader.BROADCAST_ACTION_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public FileDownloader() {
        // Names the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in fields, not locals, so that a cancel arriving on the main thread can compare
        // itself against the download in progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a download stopped part way is reported as CANCELLED
            // even if downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing URI or path is reported as ERROR with a localized message; fromUri may be
            // null in that broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches when either timestamp is 0 or the cancel's is not older: with a
                // download started at 1000, a cancel at 900 is ignored and one at 1200 is
                // accepted.
                final boolean match = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // Because && binds tighter than ||, a cancel without a URI stops whatever is
                // running; one with a URI must be non-empty, equal the current fromUri and pass
                // the timestamp test.
                if ((uri == null) || (uri.length() > 0) && uri.equals(fromUri) && match) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.stopRequested = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every Intent, cancels included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Raises the same stop flags as a cancel, so a download still in progress stops reporting
        // and returns when the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopRequested = true;
        }
        super.onDestroy();
    }
}
