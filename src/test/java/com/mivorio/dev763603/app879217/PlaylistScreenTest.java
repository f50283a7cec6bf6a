/*
 * Runs the Audio452633 and Audio452645 screens, one parameter each, as Robolectric activities.
 * ScreenHost is given the screen's manager class and a PortManager instance whose Resources come
 * from ScreenHost.withServerPort with the loopback server's port. The server answers a podcast
 * feed, a stream status page and audio bytes. host.run() follows every action that starts work,
 * and the checks come after it. The tests cover listing and playback, the saved list being loaded
 * on the next start, the track-info dialog with tags and stream status, and what is shown when
 * reading or opening fails.
 */
package com.mivorio.dev763603.app879217;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screens Audio452633 and Audio452645 as Robolectric starts them, with ScreenHost doing the
 * host's part, and their managers reading the screen's arrays with a local server's port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PlaylistScreenTest {
    /**
     * Static so the Robolectric-built PortManager instances, which hold no reference to the test,
     * can read it. Volatile because the server's handler thread reads it to build the feed.
     */
    private static volatile int port;

    private final String name;
    private HttpServer server;
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The screen name picks the activity class, the manager class and the nested PortManager,
        // all looked up by name.
        return Arrays.asList(new Object[] {"Audio452633"}, new Object[] {"Audio452645"});
    }

    public PlaylistScreenTest(String name) {
        this.name = name;
    }

    public static class Audio452633PortManager extends Audio452633_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.withServerPort(super.getResources(), port);
        }
    }

    public static class Audio452645PortManager extends Audio452645_PlaylistManager {
        @Override
        public Resources getResources() {
            return ScreenHost.withServerPort(super.getResources(), port);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path: known paths get a 200 with a body, and anything else gets
        // a 404 whose length -1 means no body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            if (path.equals("/podcast.xml")) {
                // The enclosure URL carries the bound port, so playback requests return to this
                // server.
                body = ("<rss><channel><title>Local podcast</title><item><title>Episode 1</title>"
                        + "<description>The first episode</description><enclosure url=\"http://localhost:" + port
                        + "/audio/episode1.ogg\" type=\"audio/ogg\"/></item></channel></rss>").getBytes(UTF_8);
            } else if (path.equals("/7.html")) {
                // Worked example: 5 current and 4 unique listeners, the first and fifth fields,
                // become "Listeners: 5 (4 unique)" in the dialog.
                body = "<html><body>5,1,9,100,4,128,Local Song</body></html>".getBytes(UTF_8);
            } else if (path.startsWith("/audio/")) {
                body = new byte[4096];
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set after start, from the port actually bound.
        port = server.getAddress().getPort();
        host = new ScreenHost();
        // For example, Audio452633 resolves to PlaylistScreenTest$Audio452633PortManager, the
        // nested subclass for this screen.
        Class<?> portManager = Class.forName(getClass().getName() + "$" + name + "PortManager");
        host.use(manager(), Robolectric.buildService(portManager.asSubclass(IntentService.class)).create().get());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy before the host and server go, as
            // the reopen in the first test also does.
            controller.pause().stop().destroy();
        }
        host.close();
        server.stop(0);
        // Clears the file-descriptor transform that the track-info test installs.
        DataSource.reset();
    }

    private Class<? extends IntentService> manager() throws ClassNotFoundException {
        // The screen's real manager class, which host.use and actionsTo are given.
        return Class.forName(ScreenHost.P + name + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private void open() throws ClassNotFoundException {
        // setup() takes the activity through its start-up lifecycle up to resumed, before
        // host.run() processes what it started.
        controller = Robolectric.buildActivity(Class.forName(ScreenHost.P + name).asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Opens the track info of the row through its context menu; the dialog shown last. */
    private Dialog trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it; Android does it each time
        activity.removeDialog(2);
        // Selects the row's item in MENU_GROUP_TRACK_INFO directly on the activity; true means the
        // screen handled it.
        assertTrue(activity.onContextItemSelected(ScreenHost.rowMenuItem(activity, position, PlaylistScreen.MENU_GROUP_TRACK_INFO)));
        host.run();
        // Whichever dialog appeared last, which is the progress dialog when nothing followed it.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as empty text, so hidden and blank fields compare the same.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void listsItsArraysAndTheFeedThenPlaysATappedRow() throws Exception {
        open();
        // substring(5) drops the "Audio" prefix, so Audio452645 expects a title ending in 452645.
        assertEquals("Mivorio Audio " + name.substring(5), activity.getTitle().toString());
        List<String> rows = ScreenHost.rows(activity);
        // Rows read as "title | description", with the feed's single episode last at index 4.
        assertEquals(5, rows.size());
        assertEquals("Tone A 440 Hz | A one second sine tone, stored with the app", rows.get(0));
        assertEquals("Episode 1 | The first episode", rows.get(4));
        assertEquals("No track", text(R.id.track_title));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertTrue(host.player.isPlaying());
        assertEquals("Tone A 440 Hz", text(R.id.track_title));
        // The one-second tone shows as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Tone E 660 Hz", host.player.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertTrue(shown(R.id.play));

        // The expanded list was saved: the next start loads it and expands nothing
        controller.pause().stop().destroy();
        open();
        // The first open sent LOAD and then EXPAND; the reopen sent a single LOAD, which found the
        // saved list.
        assertEquals(Arrays.asList("LOAD", "EXPAND", "LOAD"), host.actionsTo(manager()));
        assertEquals(5, ScreenHost.rows(activity).size());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
        // Every descriptor the screen opens maps to the data source "asset", so the tags below
        // answer for any asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        boolean linkScreen = name.equals("Audio452633");

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Tone A 440 Hz", text(dialog, R.id.title_text));
        assertEquals("Mivorio", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        // Audio452633 shows the link where Audio452645 shows the year and the description
        assertEquals(linkScreen ? "" : "2026", text(dialog, R.id.year_text));
        // Audio452633 shows the asset's file name in the description field.
        assertEquals(linkScreen ? "tone_a440.ogg" : "A one second sine tone, stored with the app", text(dialog, R.id.description_text));

        dialog = trackInfo(3);
        // For a stream, the title is the track's title, a blank line, then the title from the
        // server's status line.
        assertEquals("Local live stream" + System.lineSeparator() + System.lineSeparator() + "Local Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 5 (4 unique)"));
        assertEquals("", text(dialog, R.id.artist_text));
    }

    @Test
    public void whatCannotBeReadShowsTheTracksOwnFieldsAndWhatCannotBeOpenedAToast() throws Exception {
        open();
        Dialog dialog = trackInfo(2);
        // Row 2 has no tags registered, so the dialog shows the item's own title and no artist.
        assertEquals("Remote tone", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));

        // With the server stopped, the status page can't be fetched: only the track's own title
        // shows and the status text is empty.
        server.stop(0);
        dialog = trackInfo(3);
        assertEquals("Local live stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));

        // An asset name the screen cannot open makes the track info fail with a toast.
        item(0).url = "missing.ogg";
        dialog = trackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog was the last one shown: no track info followed it
        assertTrue(dialog instanceof ProgressDialog);
    }
}
