/*
 * Runs FileDownloader against a local HttpServer on a free port and checks both the file it writes
 * and the sequence of broadcasts it sends. The server serves a full binary body, a 500 error, an
 * HTML page and a large body that stalls partway. run() builds the service, calls onHandleIntent
 * on the test thread and drains the main looper so that queued broadcasts are delivered. The
 * cancel test runs the download on a worker thread instead, and two latches make the cancel arrive
 * while the body is still being sent.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Each broadcast action is this prefix plus a short name; actions() strips it, leaving for
     * example "PROGRESS".
     */
    private static final String PREFIX = "com.mivorio.dev763603.app879217.FileDownloader.broadcast.";
    private static final int MB = 1024 * 1024;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Filled with i cast to byte, which wraps every 256 (for example index 300 holds 44), so an
     * offset or truncation error changes the bytes.
     */
    private final byte[] body = new byte[10000];
    /**
     * Counted down by the /big.bin handler once the first 3 MB are flushed, so the test knows the
     * download is under way.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Released by the test after the cancel, and again in tearDown, so the handler thread never
     * waits the full 20 seconds.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the actual port after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/file.bin", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // A known length lets the downloader report a total byte count equal to body.length.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        // A length of -1 sends the 500 status with no body.
        server.createContext("/fail", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        server.createContext("/page.html", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared length 6 matches the six bytes of "<html>".
            ex.sendResponseHeaders(200, 6);
            try (OutputStream out = ex.getResponseBody()) { out.write("<html>".getBytes()); }
        });
        // 8 MB, paused after 3 MB until the test has sent its cancel
        server.createContext("/big.bin", ex -> {
            ex.sendResponseHeaders(200, 8 * MB);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[3 * MB]);
                out.flush();
                sent.countDown();
                // The wait is bounded, so a test that never cancels still lets the response
                // finish.
                resume.await(20, TimeUnit.SECONDS);
                out.write(new byte[5 * MB]);
            } catch (Exception stoppedByClient) {
                // the client closed the connection after the cancel
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Releasing the latch here as well frees a handler still paused when a test fails early.
        resume.countDown();
        server.stop(0);
    }

    private Intent download(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        return intent;
    }

    private FileDownloader run(Intent intent) {
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        service.onHandleIntent(intent);
        // Broadcasts sent during the download are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Returns the short action names and empties the list, so the next call sees only newer
        // broadcasts.
        for (Intent i : received) list.add(i.getAction().substring(PREFIX.length()));
        received.clear();
        return list;
    }

    @Test
    public void downloadsTheFileWithBroadcasts() throws Exception {
        File to = new File(tmp.getRoot(), "file.bin");
        run(download("/file.bin", to));

        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        // Index 1 is the single PROGRESS broadcast, given the order that actions() confirms below;
        // for a 10000-byte body it reports all 10000 bytes out of 10000.
        Intent progress = received.get(1);
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
        // The DOWNLOADED broadcast reports the destination as an absolute path.
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
    }

    @Test
    public void missingExtrasServerErrorAndRefusedMimeTypeBroadcastError() {
        Intent noPath = download("/file.bin", tmp.getRoot());
        // With the destination extra removed, the download fails before it starts, so only ERROR
        // is sent, without DOWNLOADING.
        noPath.removeExtra(FileDownloader.EXTRA_TO_PATH);
        run(noPath);
        assertEquals(Arrays.asList("ERROR"), actions());

        File failed = new File(tmp.getRoot(), "fail");
        run(download("/fail", failed));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        // A failed request must leave no file at the destination.
        assertFalse(failed.exists());

        File page = new File(tmp.getRoot(), "page.html");
        Intent html = download("/page.html", page);
        // The server answers with text/html, which this list refuses, so the body is never kept.
        html.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));
        run(html);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(page.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(tmp.getRoot(), "big.bin");
        Intent intent = download("/big.bin", to);
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // onHandleIntent blocks while the handler is paused, so it runs on its own thread and
        // leaves the test thread free to send the cancel.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Waiting for the first 3 MB makes sure the cancel lands in the middle of a running
        // download.
        assertTrue(sent.await(20, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/big.bin");
        // The cancel names the same URL and is handled on the test thread while the worker is
        // still reading.
        service.onStartCommand(cancel, 0, 2);
        // Lets the handler continue, so the worker's read loop sees the cancel and the connection
        // closes.
        resume.countDown();
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> actions = actions();
        // The action list is the failure message, which shows the broadcast order when the test
        // fails.
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.toString(), actions.contains("DOWNLOADED"));
        // A later download of the same track must not take a partial file for a finished one.
        assertFalse(to.exists());
    }

    @Test
    public void cancelWithoutExtrasCancelsWhateverRuns() {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel carrying no URL still produces a CANCELLED broadcast, even with no download
        // running.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions().contains("CANCELLED"));
    }
}
