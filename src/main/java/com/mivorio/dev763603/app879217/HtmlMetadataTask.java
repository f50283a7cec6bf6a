package com.mivorio.dev763603.app879217;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its Shoutcast server: the page /7.html at the root of
 * the stream's server holds one line,
 * {@code currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,title}
 * (the title may itself hold commas). execute(streamUrl); the listener gets the fields as a
 * LoadResult, or LoadResult.empty() when the server cannot be reached or the page is no status
 * line.
 */
public class HtmlMetadataTask extends MetadataTask<String> {

    /** The page is not a status line; the text is the page. */
    public static final int ERROR_NOT_A_STATUS_LINE = -1;
    /** The server could not be reached or the read failed; the text is the error message. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an HTTP error; the text is the status code and message. */
    public static final int ERROR_HTTP_STATUS = -3;

    /**
     * Applies to both connecting and reading, so a silent server fails after about 10 s per phase.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Caps what read() keeps of the page; a status line is far shorter.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    /**
     * The body's text up to the first </body>, or to the end when the tag is missing; DOTALL lets
     * the body span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The charset parameter of a Content-Type, with or without an opening quote.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    /** Where the status of a stream ends up: its fields, or the reason there are none. */
    public interface ResolveCallback {
        void onResolved(LoadResult result);

        /** @param code one of the ERROR_ constants */
        void onFailed(String text, int code);
    }

    public HtmlMetadataTask(MetadataFinishListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        // A one-element array so the callback can set the answer; resolve calls back on this
        // thread before it returns.
        final LoadResult[] found = {LoadResult.empty()};
        resolve(urls[0], new ResolveCallback() {
            @Override
            public void onResolved(LoadResult result) {
                found[0] = result;
            }

            @Override
            public void onFailed(String text, int code) {
                // The error code and text are dropped here; the listener only sees an empty
                // result.
                found[0] = LoadResult.empty();
            }
        });
        return found[0];
    }

    /** Fetches the /7.html of the stream's server and reports its fields or the failure. */
    static void resolve(String streamUrl, ResolveCallback callback) {
        HttpURLConnection connection = null;
        try {
            URL statusUrl = new URL(new URL(streamUrl), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer /7.html with a web page only to a browser; others get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int code = connection.getResponseCode();
            // Only 200 counts; any other status, 2xx included, is reported as ERROR_HTTP_STATUS.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailed(code + " " + connection.getResponseMessage(), ERROR_HTTP_STATUS);
                return;
            }
            String page = read(connection.getInputStream(), charsetOf(connection.getContentType()));
            LoadResult result = parseStatusLine(page);
            if (result != null) {
                callback.onResolved(result);
            } else {
                callback.onFailed(page, ERROR_NOT_A_STATUS_LINE);
            }
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            // A null message becomes the text "null".
            callback.onFailed(String.valueOf(e.getMessage()), ERROR_UNREACHABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The fields of a status line, taken from the page's body (or the whole page when it has no
     * body tag); null when the first six fields are not numbers.
     */
    static LoadResult parseStatusLine(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        // Tags are stripped: "<body>12,1,30,100,10,128,Song</body>" gives
        // "12,1,30,100,10,128,Song".
        String line = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "1,1,5,50,3,128,A, B" gives the title "A,
        // B".
        String[] fields = line.split(",", 7);
        // Six fields with no title are accepted; the title is then empty.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        LoadResult result = new LoadResult();
        result.currentListeners = numbers[0];
        result.status = numbers[1];
        result.peakListeners = numbers[2];
        result.maxListeners = numbers[3];
        result.uniqueListeners = numbers[4];
        result.bitrate = numbers[5];
        // Decodes HTML entities in the title, e.g. "&amp;" to "&".
        result.title = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
        return result;
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find()) {
                try {
                    return Charset.forName(m.group(1));
                } catch (IllegalArgumentException e) {
                    // Unknown charset: fall back below.
                }
            }
        }
        // Used when the Content-Type names no charset or one Java does not know.
        return Charset.forName("UTF-8");
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so the page can pass 16384 bytes by up to one
            // buffer (at most 20479 bytes).
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
