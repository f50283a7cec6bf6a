/*
 * Drives each of the five screens' playlist managers, one IntentService per screen, through LOAD,
 * EXPAND and CANCEL. It calls onHandleIntent directly and collects the local broadcasts the
 * managers send. Setup resets the LocalBroadcastManager singleton and starts a loopback server
 * with a podcast feed and a slow path that blocks until released. It also fills ARRAYS, which the
 * M subclasses' Resources return as string arrays. The managers keep the playlist in static state
 * reached through the screen's setter and getter. assertBroadcast consumes broadcasts oldest
 * first, so steps and assertions must keep the order the managers send in.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each playlist manager's LOAD (not found, fresh, stale), EXPAND (a podcast feed served by a local
 * HTTP server, saved after expanding) and CANCEL paths, driven through the service's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The prefix that the action, extra and broadcast names are all built on.
     */
    private static final String P = "com.mivorio.dev763603.app879217.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The max age sent with every LOAD; the stale step backdates the file by twice this.
     */
    private static final long ONE_DAY = 86400000L;

    /** The arrays handed to the managers' EXPAND, by made-up resource id (see ArrayResources). */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /**
     * Three items: two with an audio enclosure, and "No audio" without one, which the expanded
     * list drops. Episode 2's description is CDATA whose tags must survive as text. Only Episode 1
     * has its own author; the channel author fills in for Episode 2.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Channel title</title><itunes:author>Feed Author</itunes:author>"
            + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
            + "<pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 1</title><itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://localhost/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;
    /**
     * slowRequested opens once the slow handler is entered. releaseSlow holds that handler until
     * tearDown or 20 seconds, which keeps the expander waiting during the cancel step.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Appended by the receiver when the main looper delivers; assertBroadcast takes from the
     * front.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager per test: the singleton would outlive the test otherwise
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the static field null, the next getInstance builds a manager bound to this test's
        // application.
        instance.setAccessible(true);
        instance.set(null, null);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // After release or timeout it sends status 500 with length -1, meaning no body.
        server.createContext("/slow.xml", exchange -> {
            slowRequested.countDown();
            try {
                releaseSlow.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        // Index-aligned arrays: entry i of files, titles, descriptions and types describes one
        // seed track. Ids 1 and 5 differ only in the middle file, either the feed or the slow
        // path.
        String[] titles = {"Intro", "My Show", "Live"};
        String[] descriptions = {"The intro", "", "A live stream"};
        String[] types = {"asset", "podcast", "stream"};
        ARRAYS.put(1, new String[]{"intro.mp3", base + "/feed.xml", base + "/live"});
        ARRAYS.put(2, titles);
        ARRAYS.put(3, descriptions);
        ARRAYS.put(4, types);
        ARRAYS.put(5, new String[]{"intro.mp3", base + "/slow.xml", base + "/live"});

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Every screen's five broadcast actions go into one filter, so one receiver hears
        // whichever manager is under test.
        for (String screen : new String[]{"Audio452633", "Audio452642", "Audio452645", "Audio452648", "Audio452650"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases the slow handler first so its thread does not stay parked on the latch after
        // the test.
        releaseSlow.countDown();
        server.stop(0);
    }

    /** Resources that answer getStringArray from ARRAYS (the feed URL holds the server's port). */
    static Resources arrayResources(Resources real) {
        // Built on the real assets, metrics and configuration. Only getStringArray is overridden,
        // and ids not in ARRAYS fall back to the real lookup.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = ARRAYS.get(id);
                return (array != null) ? array : super.getStringArray(id);
            }
        };
    }

    /**
     * Robolectric builds this subclass, so the inherited manager reads its arrays from ARRAYS; M42
     * through M50 repeat this for the other screens.
     */
    public static class M33 extends Audio452633_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrayResources(super.getResources());
        }
    }

    public static class M42 extends Audio452642_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrayResources(super.getResources());
        }
    }

    public static class M45 extends Audio452645_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrayResources(super.getResources());
        }
    }

    public static class M48 extends Audio452648_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrayResources(super.getResources());
        }
    }

    public static class M50 extends Audio452650_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrayResources(super.getResources());
        }
    }

    @Test
    public void manager452633() throws Exception {
        runManager(M33.class, "Audio452633", Audio452633_PlaylistManager::setCurrentPlaylist, Audio452633_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager452642() throws Exception {
        runManager(M42.class, "Audio452642", Audio452642_PlaylistManager::setCurrentPlaylist, Audio452642_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager452645() throws Exception {
        // Audio452645 exposes its playlist through setCachedPlaylist and getCachedPlaylist, where
        // the other screens use the current-playlist pair.
        runManager(M45.class, "Audio452645", Audio452645_PlaylistManager::setCachedPlaylist, Audio452645_PlaylistManager::getCachedPlaylist);
    }

    @Test
    public void manager452648() throws Exception {
        runManager(M48.class, "Audio452648", Audio452648_PlaylistManager::setCurrentPlaylist, Audio452648_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager452650() throws Exception {
        runManager(M50.class, "Audio452650", Audio452650_PlaylistManager::setCurrentPlaylist, Audio452650_PlaylistManager::getCurrentPlaylist);
    }

    private void runManager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setPlaylist,
                            Supplier<Playlist> getPlaylist) throws Exception {
        // Actions, broadcasts and the saved file are all named after the screen; for example,
        // Audio452633 saves to Audio452633_playlist.json.
        String prefix = P + screen + ".PlaylistManager.";
        String filename = screen + "_playlist.json";
        Context app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, but requests are then handled on the calling thread through
        // handle, so no worker thread is involved except in the cancel step.
        IntentService service = Robolectric.buildService(type).create().get();

        // LOAD before anything was saved
        handle(service, load(prefix, filename, ONE_DAY));
        // No file exists yet, so LOAD reports NOT_FOUND.
        assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // EXPAND the screen's seed list (as the screen hands it over), then save it
        Playlist seed = new Playlist.PlaylistExpander("seed-id", "Seed").build();
        seed.folder = screen + "/folder";
        seed.description = "About";
        seed.author = "Author";
        seed.imageUrl = "http://localhost/image.png";
        seed.category = "Talk";
        setPlaylist.accept(seed);
        // Files id 1 points at the feed, so the podcast entry becomes the feed's audio episodes.
        handle(service, expand(prefix, 1, filename));
        Intent expanded = assertBroadcast(prefix + "broadcast.PLAYLIST_EXPANDED", null);
        assertEquals("seed-id", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes the manager also send SAVED, and it must come after EXPANDED.
        assertBroadcast(prefix + "broadcast.PLAYLIST_SAVED", null);
        Playlist list = getPlaylist.get();
        assertExpanded(list, screen);
        File file = app.getFileStreamPath(filename);
        assertTrue(file.isFile());

        // LOAD of the fresh file
        setPlaylist.accept(null);
        handle(service, load(prefix, filename, ONE_DAY));
        assertBroadcast(prefix + "broadcast.PLAYLIST_LOADED", null);
        // The loaded list must match the expanded one and keep every expanded field.
        assertTrue(getPlaylist.get().isSameAs(list));
        assertExpanded(getPlaylist.get(), screen);

        // LOAD of a stale file
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
        handle(service, load(prefix, filename, ONE_DAY));
        assertBroadcast(prefix + "broadcast.PLAYLIST_NOT_LOADED", "STALE");

        // CANCEL while the expander waits for a feed: a fresh service, as a cancel lasts for the
        // instance
        IntentService second = Robolectric.buildService(type).create().get();
        // Files id 5 puts the slow path where the feed was, so expanding blocks on that request.
        final Intent slowExpand = expand(prefix, 5, filename);
        // EXPAND runs on its own thread because it blocks. The test thread waits until the request
        // reaches the server, so the cancel arrives mid-expand.
        Thread worker = new Thread(() -> handle(second, slowExpand));
        worker.start();
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // CANCEL is sent through onStartCommand from the test thread while the worker is still
        // blocked.
        second.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
        // The expand must end within 10 seconds, before the slow handler's 20-second release, so
        // it ends through the cancel.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertBroadcast(prefix + "broadcast.ERROR", "CANCELLED_EXPANDING");
        // The static playlist still matches the first expansion. The file keeps its backdated
        // time, older than one day, so the cancelled expand saved nothing.
        assertTrue(getPlaylist.get().isSameAs(list));
        assertTrue(file.lastModified() < System.currentTimeMillis() - ONE_DAY);
    }

    /**
     * Worked example of the expansion: the seed arrays give the intro asset, the feed's two audio
     * items in feed order, then the stream. Episode 2 takes the channel author and the screen
     * title "My Show" as album. Episode 1 keeps its own author and, having no pubDate, a null
     * year.
     */
    private static void assertExpanded(Playlist list, String screen) {
        assertEquals("seed-id", list.id);
        assertEquals("Seed", list.name);
        assertEquals(screen + "/folder", list.folder);
        assertEquals("About", list.description);
        assertEquals("Author", list.author);
        assertEquals("http://localhost/image.png", list.imageUrl);
        assertEquals("Talk", list.category);
        assertEquals(4, list.size());
        AudioItem intro = list.getItem(0);
        assertEquals("intro.mp3", intro.url);
        assertEquals("The intro", intro.description);
        assertTrue(intro.isAsset());
        AudioItem episode2 = list.getItem(1);
        assertEquals("Episode 2", episode2.title);
        assertEquals("http://localhost/ep2.mp3", episode2.url);
        assertEquals("Second <b>one</b>", episode2.description);
        assertEquals("Feed Author", episode2.artist);
        assertEquals("My Show", episode2.album);
        // The year is taken from the item's pubDate.
        assertEquals("2026", episode2.year);
        assertTrue(episode2.isDownloadable());
        AudioItem episode1 = list.getItem(2);
        assertEquals("Episode 1", episode1.title);
        assertEquals("Guest", episode1.artist);
        assertNull(episode1.year);
        assertTrue(list.getItem(3).source.isLiveStream());
        assertFalse(list.getItem(3).isDownloadable());
    }

    /** Runs the request as the service's worker thread would. */
    private static void handle(IntentService service, Intent intent) {
        // onHandleIntent is protected, so it is looked up on IntentService and opened by
        // reflection; the call still dispatches to the manager's override. Lookup failures, and
        // exceptions from the manager wrapped in InvocationTargetException, become an
        // AssertionError.
        try {
            java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent load(String prefix, String filename, long maxAge) {
        // The intent has only an action and extras, with no component, because handle hands it
        // straight to the service.
        Intent intent = new Intent(prefix + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private static Intent expand(String prefix, int filesId, String filename) {
        Intent intent = new Intent(prefix + "action.EXPAND");
        // Resource ids are ARRAYS keys; only the files id varies, 1 or 5.
        intent.putExtra(EXTRA + "FILES_RES_ID", filesId);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Runs the posted local broadcasts and takes the oldest one, which must have this action. */
    private Intent assertBroadcast(String action, String status) {
        // Idling delivers what LocalBroadcastManager posted to the main looper, so the receiver
        // has appended it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no broadcast " + action, broadcasts.isEmpty());
        // Taking the oldest keeps later calls in the order the manager sent.
        Intent intent = broadcasts.remove(0);
        assertEquals(action, intent.getAction());
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        }
        return intent;
    }
}
