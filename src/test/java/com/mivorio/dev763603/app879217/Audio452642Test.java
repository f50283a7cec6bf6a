/*
 * Drives Audio452642 through Robolectric against an in-process HTTP server on a free loopback
 * port, and checks what the screen sends through ScreenHost to its playlist manager, AudioService,
 * SetRingtoneService and the cache, along with its rows, toasts, dialogs and started activities.
 * setUp starts the server and stores its port in the static field that PortManager reads when it
 * builds the server-backed resources. It then clears the manager's current playlist and registers
 * a PortManager service with the host, all before any test opens the screen. Tests call open, then
 * host.run after each click, menu or row-menu choice, so queued work has finished before they
 * assert. The volatile fields let a test change what the server answers and count status requests,
 * because the handler runs on the server's own threads.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Audio452642 as Robolectric starts it, with ScreenHost's player and cache services and a local
 * server (free port) in place of the one its arrays name: the feed, a remote file and a stream's
 * /7.html status page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class Audio452642Test {
    /**
     * Prefix for this app's extra names, so the SetRingtoneService extras read below are built by
     * adding their own names to it.
     */
    static final String P = ScreenHost.P;
    /**
     * Folder that this screen's playlist is expected to pass as SetRingtoneService's AUDIO_FOLDER
     * extra.
     */
    static final String FOLDER = "Audio452642/playlist_879217_763603_452642";
    /**
     * Static because PortManager is a service Robolectric builds on its own, with no reference to
     * this test instance; volatile because the server thread reads it when it writes the feed's
     * enclosure URL.
     */
    static volatile int port;

    private HttpServer server;
    /**
     * Body of /7.html. The track-info test expects 12, 40, 100, 9 and 128 back as listeners, peak,
     * max, unique and bitrate, and the title's &amp; decoded to &, so a change here means changing
     * those assertions.
     */
    private volatile String statusPage = "12,1,40,100,9,128,Night &amp; Day";
    /**
     * Raised on the server thread for each status request; aStreamWithoutStatusIsNotAskedAgain
     * expects it to be 1 after two track-info choices.
     */
    private volatile int statusHits;
    /**
     * When true, /podcast.xml falls through to the empty body and so gets a 404, leaving the
     * manager no feed to expand.
     */
    private volatile boolean feedBroken;
    private ScreenHost host;
    private ActivityController<Audio452642> controller;
    private Audio452642 activity;

    /** The screen's manager, reading the screen's arrays with the test server's port. */
    public static class PortManager extends Audio452642_PlaylistManager {
        /**
         * Overriding getResources is what points the manager's arrays at this test's server. The
         * port is read on every call, so it must be set before the manager first reads its arrays.
         */
        @Override
        public Resources getResources() {
            return ScreenHost.withServerPort(super.getResources(), port);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only; the real port is read
        // back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path. Anything other than the feed, the status page or a path
        // under /audio/ keeps the empty body and so gets 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            if (path.equals("/podcast.xml") && !feedBroken) {
                // The enclosure URL is built with the live port at request time, which is why the
                // episode's share text ends with this run's port.
                body = ("<rss><channel><title>Feed</title><itunes:author>Mivorio Radio</itunes:author><item>"
                        + "<title>Night show</title><description>The first episode</description>"
                        + "<pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate><enclosure url=\"http://localhost:" + port
                        + "/audio/night.ogg\" type=\"audio/ogg\"/></item></channel></rss>").getBytes("UTF-8");
            } else if (path.equals("/7.html")) {
                statusHits++;
                body = ("<html><body>" + statusPage + "</body></html>").getBytes("UTF-8");
            } else if (path.startsWith("/audio/")) {
                // Any /audio/ path returns 4096 bytes, the length downloadThenDeleteTheCachedFile
                // expects for the cached file.
                body = new byte[4096];
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            }
            // A length of -1 tells HttpServer that no body follows, so each 404 is empty; writing
            // the zero-length array after it adds nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set after start, so both the feed body and PortManager see the bound port.
        port = server.getAddress().getPort();
        // Cleared so no test starts with a playlist left in the manager's static state by an
        // earlier test; the first open in opensWithItsPlaylistThroughItsManager expects EXPAND.
        Audio452642_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost();
        // Registers a created PortManager under the manager's class, so the screen's requests to
        // Audio452642_PlaylistManager reach one that reads the test server's port.
        host.use(Audio452642_PlaylistManager.class, Robolectric.buildService(PortManager.class).create().get());
        // Storage starts mounted; tests that need another state change it after opening.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close();
        // A delay of 0 stops the server at once; the next setUp binds a new free port.
        server.stop(0);
    }

    private Audio452642 open() throws Exception {
        // setup runs the whole start of the activity; host.run then answers the binds and services
        // the screen asked for during it.
        controller = Robolectric.buildActivity(Audio452642.class).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns null for a row that is not laid out, so callers use rows the tall w360dp-h1200dp
        // window shows.
        return list.findViewHolderForAdapterPosition(position);
    }

    private AudioItem item(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns the adapter's own item, so a test can change its url in place before a menu
        // action reads it.
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Builds the row's context menu as a long press does and picks its item of the group. */
    private boolean rowMenu(int position, int group) throws Exception {
        MenuItem item = ScreenHost.rowMenuItem(activity, position, group);
        // No item of that group on the row gives false, which is how tests check that an action is
        // not offered.
        if (item == null) {
            return false;
        }
        // Holds the rule that a row menu item's id is its adapter position.
        assertEquals(position, item.getItemId());
        activity.onContextItemSelected(item);
        host.run();
        return true;
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as empty text, so an expected "" means the field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsPlaylistThroughItsManager() throws Exception {
        open();
        // No saved list yet: the manager expands the arrays (the feed becomes its episode) and saves
        assertEquals(Arrays.asList("LOAD", "EXPAND"), host.actionsTo(Audio452642_PlaylistManager.class));
        List<String> rows = ScreenHost.rows(activity);
        // Five rows: the entries from the arrays, with the feed's single episode last, at position
        // 4.
        assertEquals(5, rows.size());
        assertEquals("Low chime (A 440 Hz) | A one second tone, stored with the app", rows.get(0));
        assertEquals("Local radio | A Shoutcast stream on the local server", rows.get(3));
        assertEquals("Night show | The first episode", rows.get(4));
        // The expanded list is written to app storage under this name.
        assertTrue(activity.getFileStreamPath("Audio452642_playlist.json").exists());
        // The player and the manager must hold the same current playlist.
        assertTrue(host.player.getPlaylist().isSameAs(Audio452642_PlaylistManager.getCurrentPlaylist()));
        menu(R.id.goto_current_track);
        // Nothing is playing yet, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // The next screen takes the saved list from the manager without fetching the feed again
        controller.pause().stop().destroy();
        // Clearing the delivered intents makes the next actionsTo cover only the second open.
        host.delivered.clear();
        // The feed now answers 404, so identical rows show that it was not fetched again.
        feedBroken = true;
        open();
        assertTrue(host.actionsTo(Audio452642_PlaylistManager.class).contains("LOAD"));
        assertFalse(host.actionsTo(Audio452642_PlaylistManager.class).contains("EXPAND"));
        assertEquals(rows, ScreenHost.rows(activity));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void rowTapPlaysTheTrackThroughAudioService() throws Exception {
        // The wide, short w640dp-h360dp window shows only some rows, so scrolling to row 4 can
        // push row 1 out of view.
        open();
        row(1).itemView.performClick();
        host.run();
        assertEquals(Arrays.asList("PLAY"), host.actionsTo(AudioService.class));
        assertTrue(host.player.isPlaying());
        assertEquals("High chime (E 660 Hz)", host.player.getCurrentItem().title);
        assertEquals("High chime (E 660 Hz)", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        rows.scrollToPositionWithOffset(4, 0);
        ScreenHost.idle();
        assertTrue(rows.findFirstVisibleItemPosition() > 1);
        menu(R.id.goto_current_track);
        // Going to the current track scrolls the list back until the playing row 1 is the first
        // visible one.
        assertEquals(1, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void controlsPauseResumeAndMoveThroughTheList() throws Exception {
        open();
        row(0).itemView.performClick();
        host.run();
        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertEquals("Low chime (A 440 Hz)", host.player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("High chime (E 660 Hz)", host.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low chime (A 440 Hz)", host.player.getCurrentItem().title);
        // Each control reaches AudioService as exactly one action, in the order of the clicks.
        assertEquals(Arrays.asList("PLAY", "PAUSE", "PLAY", "NEXT", "PREVIOUS"), host.actionsTo(AudioService.class));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getPlaylist().shuffleMode);

        click(R.id.indicator_repeat);
        // Each tap of the repeat indicator moves it on: OFF to ONE_TRACK, then ALL_TRACKS, then
        // back to OFF.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());

        // The menu items set a mode directly rather than moving it on, so from OFF this gives
        // ONE_TRACK.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        // The modes are kept for the next start of the screen
        controller.pause().stop().destroy();
        open();
        // Read from the playlist, which the reopened screen loads again.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsThePlayingTrackOrTheRowsTrack() throws Exception {
        open();
        // Nothing played yet: the app's name
        menu(R.id.share);
        assertEquals("Listening to " + AppInfo.getLabel(activity, AppInfo.getDefault(activity)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Row 2 is the remote file, so its share text ends with its URL on the test server.
        row(2).itemView.performClick();
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Downloadable chime http://localhost:" + port + "/audio/remote_tone.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's menu uses that row's track, not the playing one. For the episode,
        // the author and the year come from the feed's itunes:author and pubDate.
        assertTrue(rowMenu(4, Audio452642.MENU_GROUP_SHARE));
        assertEquals("Listening to Night show (Local podcast, Mivorio Radio, 2024) http://localhost:" + port + "/audio/night.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopMenuStopsThePlayer() throws Exception {
        open();
        row(0).itemView.performClick();
        host.run();
        menu(R.id.stop);
        assertTrue(host.player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamsStatus() throws Exception {
        open();
        // Row 3 is the stream, so its track info fetches /7.html from the test server.
        assertTrue(rowMenu(3, Audio452642.MENU_GROUP_TRACK_INFO));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The page's track title follows the stream's title after a blank line.
        assertEquals("Local radio\n\nNight & Day", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A Shoutcast stream on the local server", text(dialog, R.id.description_text));
        // The stream has no artist, so the artist view is hidden.
        assertEquals("", text(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
        // A page without the comma-separated fields gives no status.
        statusPage = "no status here";
        open();
        assertTrue(rowMenu(3, Audio452642.MENU_GROUP_TRACK_INFO));
        assertEquals("Local radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(rowMenu(3, Audio452642.MENU_GROUP_TRACK_INFO));
        // Only one status request over two dialogs: a stream whose page had no status is not asked
        // again.
        assertEquals(1, statusHits);
        assertEquals("Local radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfAMissingAssetStillShowsTheTrack() throws Exception {
        open();
        // The item is changed in place, so the lookup reads an asset name that does not exist.
        item(0).url = "missing.ogg";
        assertTrue(rowMenu(0, Audio452642.MENU_GROUP_TRACK_INFO));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low chime (A 440 Hz)", text(dialog, R.id.title_text));
        assertEquals("A one second tone, stored with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneService() throws Exception {
        // Granted before opening, so the ringtone action goes straight to SetRingtoneService.
        shadowOf(ScreenHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertTrue(rowMenu(0, Audio452642.MENU_GROUP_RINGTONE));
        // lastTo gives the latest intent the host saw for that service, or null if there was none.
        Intent intent = host.lastTo(SetRingtoneService.class);
        assertNotNull(intent);
        assertEquals("Low chime (A 440 Hz)", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(FOLDER, intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void setToneRefusesWhatCannotBeSet() throws Exception {
        shadowOf(ScreenHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 3 is the live stream, refused for the alarm with a toast.
        assertTrue(rowMenu(3, Audio452642.MENU_GROUP_ALARM));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Storage is unmounted after opening; the notification action checks it when the action is
        // chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(rowMenu(0, Audio452642.MENU_GROUP_NOTIFICATION));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Neither refusal started SetRingtoneService.
        assertEquals(null, host.lastTo(SetRingtoneService.class));
        // Without a phone, no ringtone is offered
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Returns false because the ringtone item is not built for the row.
        assertFalse(rowMenu(0, Audio452642.MENU_GROUP_RINGTONE));
    }

    @Test
    public void downloadThenDeleteTheCachedFile() throws Exception {
        open();
        String url = item(2).url;
        // The download reads the test server's /audio/ path, so the cached file holds its 4096
        // bytes.
        assertTrue(rowMenu(2, PlaylistAdapter.GROUP_DOWNLOAD));
        assertTrue(host.cache.isItemCached(url));
        File file = new File(host.cache.getFilePath(url));
        assertEquals(4096, file.length());
        // Deleting removes both the file and the cached flag.
        assertTrue(rowMenu(2, PlaylistAdapter.GROUP_DELETE_CACHED));
        assertFalse(file.exists());
        assertFalse(host.cache.isItemCached(url));
        // A live stream is never offered for download
        assertFalse(rowMenu(3, PlaylistAdapter.GROUP_DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
        open();
        // Downloading and then playing starts the player on this same row.
        assertTrue(rowMenu(2, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY));
        assertTrue(host.cache.isItemCached(item(2).url));
        assertTrue(host.player.isPlaying());
        assertEquals("Downloadable chime", host.player.getCurrentItem().title);
    }

    @Test
    public void rowPlayerActionsPauseResumeRestartAndStop() throws Exception {
        open();
        assertTrue(rowMenu(1, PlaylistAdapter.GROUP_PLAY));
        assertTrue(host.player.isPlaying());
        assertTrue(rowMenu(1, PlaylistAdapter.GROUP_PAUSE));
        assertTrue(host.player.isPaused());
        assertTrue(rowMenu(1, PlaylistAdapter.GROUP_RESUME));
        assertTrue(host.player.isPlaying());
        // The position is moved to 500 so that the restart can be seen going back before it.
        host.player.seekTo(500);
        assertTrue(rowMenu(1, PlaylistAdapter.GROUP_RESTART));
        assertTrue(host.player.getCurrentPosition() < 500);
        assertTrue(rowMenu(1, PlaylistAdapter.GROUP_STOP));
        assertTrue(host.player.isStopped());
    }

    @Test
    public void cacheSyncSetsStalePlayingMarksBackToStopped() throws Exception {
        open();
        String url = item(2).url;
        // Leaves a PLAYING mark in the cache while nothing plays.
        host.cache.setItemState(url, CacheItem.State.PLAYING);
        // The same activity is stopped and started again rather than recreated, so only its start
        // runs again.
        controller.pause().stop();
        controller.restart().resume();
        host.run();
        assertEquals(CacheItem.State.STOPPED, host.cache.getItem(url).state);
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheTrackInfoDialog() throws Exception {
        open();
        row(1).itemView.performClick();
        host.run();
        assertTrue(rowMenu(3, Audio452642.MENU_GROUP_TRACK_INFO));
        controller.recreate();
        // recreate builds a new activity, so the field has to be taken again.
        activity = controller.get();
        host.run();
        assertEquals(5, ScreenHost.rows(activity).size());
        // The list loaded again takes over the playing track, and the service takes the new list
        assertTrue(host.player.isPlaying());
        assertEquals(1, host.player.getPlaylist().getCurrentIndex());
        // The same object, not an equal copy: the item in the reloaded adapter is the one in the
        // player's playlist.
        assertTrue(item(1) == host.player.getPlaylist().getItem(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Local radio\n\nNight & Day", text(dialog, R.id.title_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        // The dialog was closed with its positive button above, so this recreate must not bring it
        // back.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotationWhileAnAssetsTrackInfoIsFetchedShowsItOnceRestored() throws Exception {
        open();
        // An executor that drops every task keeps the track-info lookup from finishing before the
        // state is saved.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        assertTrue(rowMenu(0, Audio452642.MENU_GROUP_TRACK_INFO));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // Runnable::run makes any later task run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The platform prepares the restored dialog 3 again (Robolectric leaves that to the test)
        // before the playlist is loaded again
        controller = Robolectric.buildActivity(Audio452642.class).setup(state);
        activity = controller.get();
        activity.showDialog(3);
        host.run();
        // Once the list loads, the restored dialog is filled in with row 0's title.
        assertEquals("Low chime (A 440 Hz)", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void autoPlayTrackOfTheIntentPlaysOnceTheListIsLoaded() throws Exception {
        // The starting intent asks for track 1; host.run comes before the checks so the list is
        // loaded when they run.
        controller = Robolectric.buildActivity(Audio452642.class,
                new Intent(ScreenHost.app(), Audio452642.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.run();
        assertTrue(host.player.isPlaying());
        assertEquals("High chime (E 660 Hz)", host.player.getCurrentItem().title);
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        // The feed fails from the first open.
        feedBroken = true;
        open();
        // The unreachable feed is left out; the other tracks are listed and the refresh stops
        assertEquals(4, ScreenHost.rows(activity).size());
        // Checked collapsed both before and after the refresh, so a refresh that never ends fails
        // the test.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        feedBroken = false;
        host.delivered.clear();
        menu(R.id.refresh);
        // The refresh asks the manager to EXPAND again, with no LOAD.
        assertEquals(Arrays.asList("EXPAND"), host.actionsTo(Audio452642_PlaylistManager.class));
        // The episode comes back as row 4 once the feed answers again.
        assertEquals("Night show | The first episode", ScreenHost.rows(activity).get(4));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void setToneAsksForWriteSettingsThenStorage() throws Exception {
        // Write-settings access is denied before opening, so the notification action first asks
        // with a dialog.
        ScreenHost.allowWriteSettings(false);
        open();
        assertTrue(rowMenu(1, Audio452642.MENU_GROUP_NOTIFICATION));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        // Confirming that dialog starts the system write-settings screen for this package, for a
        // result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + ScreenHost.app().getPackageName(), request.intent.getDataString());
        // Access granted in the settings screen: storage is asked for next, the group as request code
        ScreenHost.allowWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        // The result alone starts nothing, because the storage permission is still missing.
        assertEquals(null, host.lastTo(SetRingtoneService.class));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting storage in the permission callback completes the waiting request with the
        // notification type.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, host.lastTo(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
