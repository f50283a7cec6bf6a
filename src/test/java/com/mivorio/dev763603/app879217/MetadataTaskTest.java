/*
 * Runs the three metadata lookups against a loopback HttpServer and Robolectric's metadata shadow.
 * HtmlMetadataTask gets a stream URL, and the server answers /7.html at its root even though the
 * stream URL has its own path. The comma-separated status line in that page fills the LoadResult.
 * AssetInfoTask and ImageMetadataTask read tags that ShadowMediaMetadataRetriever was seeded with
 * for a file descriptor or a URL. Every task reports through the shared listener into the received
 * field. The main looper must be idled after execute before that field is read.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/** The track-info lookups: a stream's /7.html status line, and the tags of an asset or remote file. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    private String base;
    /**
     * The last result any task delivered; runHtmlTask resets it to null before each run.
     */
    private LoadResult received;

    @Before
    public void setUp() throws Exception {
        // doInBackground runs on the test thread; onPostExecute when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Running the command inline makes doInBackground finish before execute returns,
                // so one idle of the main looper is enough to deliver onPostExecute.
                command.run();
            }
        });
        // Port 0 lets the OS choose a free port, so base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 makes stop return at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Registers a handler that answers path with this status and a UTF-8 text/html body. The
     * length sent is the byte count, not the char count, so non-ASCII bodies still match their
     * header.
     */
    private void serve(final String path, final int status, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Shared by every task in this class. It ignores the item and keeps only the result.
     */
    private final MetadataTask.MetadataFinishListener listener = new MetadataTask.MetadataFinishListener() {
        @Override
        public void onFinish(AudioItem item, LoadResult result) {
            received = result;
        }
    };

    private LoadResult runHtmlTask(String streamUrl) {
        // Clearing first means a task that never calls back leaves null, not an earlier result.
        received = null;
        new HtmlMetadataTask(listener).execute(streamUrl);
        // Idling runs onPostExecute, which is what hands the result to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void streamStatusLineIsReadFromTheServersSevenHtml() {
        // Worked example: the first six fields go in order to current listeners (12), status (1),
        // peak (30), max (100), unique (9) and bitrate (128). The rest of the line, commas
        // included, is the title, and the &amp; entity is expected decoded to &.
        serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Band - Song, live &amp; loud</body></html>");

        LoadResult result = runHtmlTask(base + "/stream/live.mp3");

        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live & loud", result.getTitle());
    }

    @Test
    public void noStatusLineGivesEmptyResultAndTheFailureCode() throws Exception {
        serve("/7.html", 200, "<html><body><h1>Welcome to my radio</h1></body></html>");
        // A page without a status line yields the shared empty result, compared by identity rather
        // than by fields.
        assertSame(LoadResult.empty(), runHtmlTask(base + "/"));

        // Slot 0 receives either the resolved LoadResult or the failure text, and slot 1 the error
        // code. The same array is reused by all three resolve calls below.
        final Object[] failure = new Object[2];
        HtmlMetadataTask.ResolveCallback callback = new HtmlMetadataTask.ResolveCallback() {
            @Override
            public void onResolved(LoadResult result) {
                failure[0] = result;
            }

            @Override
            public void onFailed(String text, int code) {
                failure[0] = text;
                failure[1] = code;
            }
        };
        // The assertions right after rely on the callback having run before resolve returns.
        HtmlMetadataTask.resolve(base + "/", callback);
        assertEquals(HtmlMetadataTask.ERROR_NOT_A_STATUS_LINE, failure[1]);
        // On a page that isn't a status line, the failure text is the whole fetched body.
        assertEquals("<html><body><h1>Welcome to my radio</h1></body></html>", failure[0]);

        // createContext rejects a path that already has a context, so the 200 handler is removed
        // before the 404 one is registered.
        server.removeContext("/7.html");
        serve("/7.html", 404, "gone");
        HtmlMetadataTask.resolve(base + "/", callback);
        assertEquals(HtmlMetadataTask.ERROR_HTTP_STATUS, failure[1]);

        int freePort;
        // Binding port 0 and closing the socket leaves a port with nothing listening at that
        // moment, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + freePort + "/";
        HtmlMetadataTask.resolve(unreachable, callback);
        assertEquals(HtmlMetadataTask.ERROR_UNREACHABLE, failure[1]);
        // The task form of the same unreachable lookup also ends in the empty result.
        assertSame(LoadResult.empty(), runHtmlTask(unreachable));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are never parsed; the shadow answers from what was registered for the data
            // source.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Built from the same descriptor, offset 0 and length as the AssetFileDescriptor, so it
        // matches the source the shadow sees when the task hands that descriptor over.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Bitrate is given in bits per second: 192000 comes back as 192 in the result.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");

        new AssetInfoTask(listener).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();

        // Artist, a spaced dash, then the tag title.
        assertEquals("Band - Song", received.getTitle());
        assertEquals(192, received.bitrate);
        file.delete();
    }

    @Test
    public void remoteFileTagsAreReadAndAnUnreadableFileGivesEmptyResult() {
        String url = base + "/music/song.mp3";
        // Only a title tag is registered for this URL; the server has no context for it.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote song");

        new ImageMetadataTask(listener).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remote song", received.getTitle());

        String bad = base + "/page.html";
        // Makes the shadow throw IllegalArgumentException when the retriever is given this URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException("not media"));
        new ImageMetadataTask(listener).execute(bad);
        shadowOf(Looper.getMainLooper()).idle();
        // The exception does not reach the test; the task reports the shared empty result instead.
        assertSame(LoadResult.empty(), received);
    }
}
