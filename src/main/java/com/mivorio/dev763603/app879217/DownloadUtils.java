/*
 * Downloads over HttpURLConnection: it rejects a non-2xx status and any listed MIME type, then
 * copies the body in 8 KB reads. The listener gets the content length first, then progress after
 * each chunk and once at the end. A true return from onProgress ends the download early, without
 * an exception.
 */
package com.mivorio.dev763603.app879217;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download of one URL to a file, with progress reported through a listener. The file
 * exists afterwards only when the download was complete.
 */
public final class DownloadUtils {

    public interface DownloadProgressListener {
        /**
         * Receives getContentLength, which is -1 when the server sends no length.
         */
        void setTotalBytes(long count);

        /**
         * Values below 1 count as 1, so progress is then reported after every read.
         */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private DownloadUtils() {
    }

    public static void download(String url, File to, String accept, Collection<String> badMimeTypes,
                                DownloadProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx code: 206 / 100 is 2, but 304 gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && badMimeTypes != null) {
                // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is
                // compared as "audio/mpeg", ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String bad : badMimeTypes) {
                    if (mimeType.equalsIgnoreCase(bad)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int chunk = Math.max(listener.getChunkSize(), 1);
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports once at least chunk bytes arrived since the last one; with chunk
                    // 10000 and full 8192-byte reads, reports come at 16384, 32768 and so on.
                    if (total - reported >= chunk) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            // Leaves complete false, so the finally block deletes the partial
                            // file.
                            return;
                        }
                    }
                }
                // Gives the full count even when the last bytes were less than one chunk.
                listener.onProgress(total);
                complete = true;
            } finally {
                // FileDownloader takes an existing file for a finished download: a stopped or
                // failed one leaves none.
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
