/*
 * Robolectric tests for the audio cache jobs. AudioCacheService is driven through onStartCommand
 * or direct calls, and each IntentService it starts is taken from the application's
 * started-service queue and run on the test thread through run(). A local HTTP server returns BODY
 * for most paths, 404 under /gone and a held answer under /slow; a local receiver collects the
 * cache broadcasts, and AsyncTasks run inline. Cache maps live in a static table keyed by file
 * name, so tearDown clears every name a test used and destroys every service it created.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache jobs, with AudioCacheService driving FileDownloader and its loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names below.
     */
    private static final String P = "com.mivorio.dev763603.app879217.";
    private static final String DOWNLOAD = P + "AudioCache.action.DOWNLOAD";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * Not real audio; the tests only compare stored bytes with these.
     */
    private static final byte[] BODY = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counted down when the /slow request reaches the server, so the test knows the download is
     * under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow answer until the test counts it down; tearDown also counts it down so a held
     * handler does not wait out its 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private final List<String> cacheNames = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // -1 sends the 404 with no body.
            if (ex.getRequestURI().getPath().startsWith("/gone")) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            if (ex.getRequestURI().getPath().startsWith("/slow")) {
                requested.countDown();
                // An interrupt ends the wait and the answer is sent at once.
                try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { /* answer now */ }
            }
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"SAVED", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTasks run on the calling thread, so their results exist by the time the next line
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Services left running would keep receiving the shared LocalBroadcastManager's broadcasts.
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A null map removes the name from the static table, so the next test starts without it.
        for (String name : cacheNames) AudioCacheService.putCache(name, null);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A service with its current cache file set; the loader it starts for the absent file is dropped. */
    private AudioCacheService service(String cacheFile) {
        // The service is recorded so tearDown destroys it even when the test fails.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        cacheNames.add(cacheFile);
        service.setCurrentFile(cacheFile);
        // Setting the current file starts a loader for a file that does not exist yet; clearing
        // the queue keeps that loader out of next().
        shadowOf(app).clearStartedServices();
        return service;
    }

    private Intent next(Class<?> cls) {
        Intent intent;
        // Intents ahead of the first match are dropped from the queue, so each call moves forward;
        // it fails if no matching service was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        fail("no " + cls.getSimpleName() + " started");
        return null;
    }

    private static <T extends IntentService> T run(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        try {
            // onHandleIntent runs here on the test thread rather than on a service worker thread,
            // and the main looper is idled afterwards so results posted to it arrive before the
            // service is destroyed in finally.
            if (cls == FileDownloader.class) ((FileDownloader) controller.get()).onHandleIntent(intent);
            else if (cls == AudioCacheLoader.class) ((AudioCacheLoader) controller.get()).onHandleIntent(intent);
            else ((AudioCacheSaver) controller.get()).onHandleIntent(intent);
            idle();
            return controller.get();
        } finally {
            controller.destroy();
        }
    }

    /** DOWNLOAD through the service, the downloader, and the save of the map that follows. */
    private String download(AudioCacheService service, String url) {
        // DOWNLOAD starts FileDownloader; after the download, an AudioCacheSaver writes the map to
        // the current cache file, and both are run here in that order.
        service.onStartCommand(new Intent(DOWNLOAD).putExtra(FROM_URI, url), 0, 1);
        run(FileDownloader.class, next(FileDownloader.class));
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        return service.getFilePath(url);
    }

    private boolean receivedAction(String action) {
        for (Intent intent : received) if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) return true;
        return false;
    }

    @Test
    public void downloadStoresFileInCacheAndSavesMap() throws Exception {
        AudioCacheService service = service("t1.dat");
        String url = url("/a.mp3");
        String path = download(service, url);

        // Downloaded files go under the app's files directory, in audio_cache.
        assertTrue(path.startsWith(new File(app.getFilesDir(), "audio_cache").getPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        assertTrue(receivedAction("SAVED"));
        // The saved map is read back from the file and must give the same path.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("t1.dat"));
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getFilePath(url));
    }

    @Test
    public void cachedFileIsAlreadyInCacheAndADeleteMayOutliveTheService() {
        AudioCacheService service = service("t2.dat");
        String url = url("/b.mp3");
        download(service, url);

        // A second DOWNLOAD for a cached URL starts no job, broadcasts ALREADY_IN_CACHE and leaves
        // the foreground.
        service.onStartCommand(new Intent(DOWNLOAD).putExtra(FROM_URI, url), 0, 2);
        idle();
        assertTrue(receivedAction("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The screen unbinds before the background delete reports back.
        service.deleteCached(url);
        // The service is destroyed before idle() lets the background delete report back; the
        // static map must still lose the entry.
        services.remove(0).destroy();
        idle();
        assertFalse(AudioCacheService.getCache("t2.dat").isCached(url));
    }

    @Test
    public void cacheSwitchedOffDownloadsNothing() {
        // The preference is committed before the service exists, so the service sees caching
        // switched off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CachePrefs.KEY_CACHE_ENABLED, false).commit();
        AudioCacheService service = service("t6.dat");
        assertFalse(service.downloadDefault(url("/c.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        // No foreground notification was posted for the refused download.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = service("t3.dat");
        String url = url("/slow.mp3");
        service.onStartCommand(new Intent(DOWNLOAD).putExtra(FROM_URI, url), 0, 1);
        Intent start = next(FileDownloader.class);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, start).create();
        FileDownloader downloader = controller.get();
        // The downloader runs on its own thread because the /slow request blocks until release,
        // while the test cancels from this thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Idling after the request arrives lets the DOWNLOADING state posted to the main looper
        // reach the service.
        idle();
        assertEquals(CacheItem.State.DOWNLOADING, service.getItem(url).state);

        service.cancelDownload(url);
        // The cancel is sent as another FileDownloader intent and is handed to the running
        // downloader instance, as the platform would deliver it to the same service.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        idle();
        release.countDown();
        worker.join(10000);
        idle();

        // A status broadcast naming this URL must report CANCELLED, the URL must not end up
        // cached, and the map is still saved.
        boolean cancelled = false;
        for (Intent intent : received)
            cancelled |= "CANCELLED".equals(intent.getStringExtra(P + "extra.STATUS")) && url.equals(intent.getStringExtra(P + "extra.FILE"));
        assertTrue(cancelled);
        assertFalse(service.isItemCached(url));
        assertNotNull(next(AudioCacheSaver.class));
        controller.destroy();
    }

    @Test
    public void deleteDuringASaveIsSavedAtTheEnd() throws Exception {
        AudioCacheService service = service("t7.dat");
        String url = url("/g.mp3");
        service.onStartCommand(new Intent(DOWNLOAD).putExtra(FROM_URI, url), 0, 1);
        run(FileDownloader.class, next(FileDownloader.class));
        // The save intent is taken but not run yet, so the delete below lands while a save is
        // pending.
        Intent save = next(AudioCacheSaver.class);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The clock moves one second past the save request before the delete.
        service.deleteCached(url);
        run(AudioCacheSaver.class, save);
        services.remove(0).destroy();
        // The delete queued another save; it runs after the service is gone, and the file on disk
        // must end without the URL.
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertFalse(AudioCacheMap.readFrom(app.getFileStreamPath("t7.dat")).isCached(url));
    }

    @Test
    public void savedMapIsLoadedByNextServiceAndOtherFileMerged() throws Exception {
        AudioCacheService first = service("t4.dat");
        String url = url("/d.mp3");
        String path = download(first, url);
        // A new process: the maps table starts empty.
        services.remove(0).destroy();
        // Clearing the table and destroying the service stand for a new process, so the next
        // service must load the map from disk.
        AudioCacheService.putCache("t4.dat", null);

        // Another screen's cache file: one more track, and this track with no file.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState(url("/e.mp3"), CacheItem.State.QUEUED);
        // The other map has one more track queued and gives this URL no file; merging must not
        // drop this URL's cached file.
        other.setState(url, CacheItem.State.NONE);
        cacheNames.add("t4other.dat");
        AudioCacheService.putCache("t4other.dat", other);
        // The FILENAME extra makes the saver write the other map under its own name; the map is
        // then removed from the table so only the file remains.
        run(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "t4other.dat"));
        AudioCacheService.putCache("t4other.dat", null);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService second = controller.get();
        second.setCurrentFile("t4.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertTrue(second.isItemCached(url));
        assertEquals(path, second.getFilePath(url));

        // Merging the other file adds its QUEUED track, keeps this URL cached with its file, and
        // removes the merged file from disk.
        second.loadIfAbsent("t4other.dat");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals(CacheItem.State.QUEUED, second.getItem(url("/e.mp3")).state);
        assertTrue(second.isItemCached(url));
        assertTrue(new File(path).exists());
        assertFalse(app.getFileStreamPath("t4other.dat").exists());
        // The other file is not there any more, so a second loadIfAbsent starts no loader.
        second.loadIfAbsent("t4other.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        AudioCacheService service = service("t5a.dat");
        cacheNames.add("t5b.dat");
        String url = url("/f.mp3");
        // Starting the auto-play intent later shows that the updater, not the service, completed
        // the download.
        PendingIntent autoPlay = PendingIntent.getService(app, 0, new Intent("test.AUTOPLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(DOWNLOAD).putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay), 0, 1);
        Intent start = next(FileDownloader.class);
        // Switching the current file before the download finishes makes the finished job belong to
        // another cache file.
        service.setCurrentFile("t5b.dat");
        shadowOf(app).clearStartedServices();

        run(FileDownloader.class, start);
        // For a download that belongs to another file, the downloader starts only an
        // AudioCacheUpdater, with no saver.
        Intent update = next(AudioCacheUpdater.class);
        assertNull(shadowOf(app).peekNextStartedService());
        run(AudioCacheUpdater.class, update);

        Intent autoPlayed = shadowOf(app).getNextStartedService();
        assertEquals("test.AUTOPLAY", autoPlayed.getAction());
        assertTrue(receivedAction("DOWNLOADED"));
        // The service's current map (t5b) never gets the URL; the entry and its file are saved
        // under t5a.dat instead.
        assertFalse(service.containsItem(url));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("t5a.dat"));
        assertTrue(saved.isCached(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
    }

    @Test
    public void failedDownloadForAnotherCacheFileEndsTheForeground() {
        AudioCacheService service = service("t8a.dat");
        cacheNames.add("t8b.dat");
        // /gone answers 404, so this download fails after the current file has been switched away.
        service.downloadDefault(url("/gone.mp3"));
        Intent start = next(FileDownloader.class);
        service.setCurrentFile("t8b.dat");
        run(FileDownloader.class, start);
        // Even a failed download for another cache file must take the service out of the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
