/*
 * Robolectric tests that drive the Audio452650 screen from start to finish. setUp starts an HTTP
 * server on a free local port, which serves an RSS feed, a live stream's status page and a
 * 4096-byte remote audio body, and creates a ScreenHost whose delivered intents, player and cache
 * the tests inspect. open() saves the playlist with its URLs pointed at that server, builds the
 * activity and then runs the host. The click, tap and menu helpers each run the host after acting,
 * so the service side has answered before any assertion. tearDown destroys the activity before it
 * stops the server and closes the host.
 */
package com.mivorio.dev763603.app879217;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen as Robolectric starts it, with ScreenHost doing the host's part and a local
 * HTTP server (free port) serving the feed, the remote file and the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class Audio452650Test {
    /**
     * Name of the file savePlaylist writes; the test that never calls open() leaves it unsaved, so
     * the screen starts with no playlist.
     */
    private static final String PLAYLIST_FILE = "Audio452650_playlist.json";
    /**
     * Row positions in the loaded list: 0 is a tone stored with the app, 2 is the tone served at
     * /audio/remote_tone.ogg and 3 is the live stream; the feed's episode lands at 4.
     */
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private HttpServer server;
    private String base;
    private ScreenHost host;
    private ActivityController<Audio452650> controller;
    private Audio452650 activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, so parallel runs do not collide; backlog 0
        // asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // One-item feed whose enclosure points back to this server; it becomes row 4, shown as
        // "Episode 1 | The first episode".
        serve("/podcast.xml", "text/xml", ("<rss><channel><title>Local podcast</title><item><title>Episode 1</title>"
                + "<description>The first episode</description><enclosure url=\"" + base
                + "audio/episode1.ogg\" type=\"audio/ogg\"/></item></channel></rss>").getBytes(UTF_8));
        // Comma-separated status body: the stream track info test expects listeners 5, online,
        // peak 9, max 100, 4 unique, bitrate 128 kbps and the song title Local Song from these
        // fields in this order.
        serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Local Song</body></html>".getBytes(UTF_8));
        // 4096 zero bytes; the cache test checks that the cached file has exactly this length.
        serve("/audio/remote_tone.ogg", "audio/ogg", new byte[4096]);
        server.start();
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Delay 0 stops at once without waiting for open exchanges; one test also calls this
        // earlier to make the status page unreachable.
        server.stop(0);
        host.close();
    }

    /**
     * Each context answers every request under its path with status 200, the exact body length and
     * the whole body; closing the stream in the try block ends the exchange.
     */
    private void serve(String path, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Saves the screen's playlist as its manager would after expanding it with the local server. */
    private void savePlaylist() throws IOException {
        Resources res = ScreenHost.app().getResources();
        String[] files = res.getStringArray(R.array.Audio452650_track_files);
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].replaceFirst("^http://localhost:\\d+/", base);
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio452650.class.getName(), "Audio452650");
        // The folder must be set before expand() runs, since the expanded list is built from it.
        expander.folder = "Audio452650/playlist_879217_763603_452650";
        Playlist list = expander.expand(files, res.getStringArray(R.array.Audio452650_track_titles),
                res.getStringArray(R.array.Audio452650_track_descriptions), res.getStringArray(R.array.Audio452650_track_types)).build();
        new Playlist.PlaylistLoader(list).save(ScreenHost.app(), PLAYLIST_FILE);
    }

    /**
     * The playlist is saved before the activity is built because the screen asks its manager to
     * LOAD as soon as it starts, and host.run() is what lets that request be answered.
     */
    private Audio452650 open() throws IOException {
        savePlaylist();
        controller = Robolectric.buildActivity(Audio452650.class).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the host after the click so a command sent to a service has its answer shown before the
     * test asserts.
     */
    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be tapped this way.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    /**
     * Builds a bare menu item whose id is the row position and whose group is the action,
     * bypassing the long-press menu, so it can select an action that the row's menu would not
     * offer; it returns whether the activity handled it.
     */
    private boolean contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = activity.onContextItemSelected(item);
        host.run();
        return handled;
    }

    /** The row's context menu item of the group, as a long press builds it; null when absent. */
    private MenuItem rowMenu(int position, int group) {
        return ScreenHost.rowMenuItem(activity, position, group);
    }

    /**
     * Unlike contextItem, this uses the item from the real row menu and fails unless the activity
     * handles it.
     */
    private void select(int position, int group) {
        assertTrue(activity.onContextItemSelected(rowMenu(position, group)));
        host.run();
    }

    private SharedPreferences prefs() {
        // The preferences file is named after AudioActivity, not this screen; the shuffle and
        // repeat modes are read back from it.
        return activity.getSharedPreferences("com.mivorio.dev763603.app879217.AudioActivity", Context.MODE_PRIVATE);
    }

    private int startedRingtoneServices() {
        int n = 0;
        // Counts only intents addressed to SetRingtoneService, so intents that other services get
        // do not affect ringtone assertions.
        for (Intent intent : host.delivered) {
            n += SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    private Dialog trackInfoDialog() {
        // The latest dialog must be showing and contain title_text, which is what marks it as the
        // track info layout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistLoadedByItsManager() throws IOException {
        open();

        assertEquals("Mivorio Audio 452650", activity.getSupportActionBar().getTitle().toString());
        List<String> rows = ScreenHost.rows(activity);
        // Five rows: the four from the arrays and the feed's single episode at position 4.
        assertEquals(5, rows.size());
        assertEquals("Tone A 440 Hz | A one second sine tone, stored with the app", rows.get(0));
        assertEquals("Episode 1 | The first episode", rows.get(4));
        assertTrue(view(R.id.music_controls) instanceof android.widget.LinearLayout);
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The first intent the screen sends is the LOAD request, named with the manager's prefix.
        assertEquals(Audio452650_PlaylistManager.getPrefix() + "action.LOAD", host.delivered.get(0).getAction());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so jumping to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPlaylistUntilTheManagerAnswersThenWhatCanBeListedWithoutTheServer() {
        // Nothing saved, and the feed in the arrays is not served.
        controller = Robolectric.buildActivity(Audio452650.class).setup();
        activity = controller.get();
        // The host has not run yet, so the manager has not answered and there is no playlist to
        // step through.
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());

        host.run();
        // Once the host answers with nothing saved, the list is expanded from the arrays; their
        // feed is not served, so only the four direct rows appear.
        assertEquals(4, ScreenHost.rows(activity).size());
        // Refresh's action view stays collapsed, so no progress indicator is left showing.
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
    }

    @Test
    public void refreshExpandsThroughTheManagerWithProgress() throws IOException {
        open();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded as a progress indicator until the manager
        // answers.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();

        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(Audio452650_PlaylistManager.getPrefix() + "action.EXPAND", host.delivered.get(host.delivered.size() - 1).getAction());
        // The arrays' own feed (port 18650) is not served here: the expanded list leaves it out.
        assertEquals(4, ScreenHost.rows(activity).size());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void tappingARowPlaysItThroughAudioService() throws IOException {
        open();
        tapRow(ASSET);

        assertTrue(host.player.isPlaying());
        assertEquals("Tone A 440 Hz", host.player.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(text(R.id.track_title).contains("Tone A 440 Hz"));
        // The one-second tone shows a total of 0:01.
        assertEquals("0:01", text(R.id.time_total));

        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager();
        rows.scrollToPositionWithOffset(4, 0);
        ScreenHost.idle();
        // The playing row 0 must have left the top before going to the current track can be seen
        // to bring it back.
        assertTrue(rows.findFirstVisibleItemPosition() > ASSET);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        ScreenHost.idle();
        assertEquals(ASSET, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void controlsPausePlaySkipAndSeekAndTheTimeBlinksWhilePaused() throws IOException {
        open();
        tapRow(ASSET);

        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertTrue(shown(R.id.play));
        List<Integer> seen = new ArrayList<>();
        // While paused, the current-time label blinks; three samples 500 ms apart must catch it
        // both hidden and shown.
        for (int i = 0; i < 3; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        click(R.id.play);
        assertTrue(host.player.isPlaying());
        click(R.id.next);
        // Next moves from the first tone to "Tone E 660 Hz", and prev steps back.
        assertEquals("Tone E 660 Hz", host.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A 440 Hz", host.player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // A user change to progress 500 moves the player to position 500, and the label still
        // reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        ScreenHost.idle();
        assertEquals(500, host.player.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws IOException {
        open();
        // One click on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());

        // A fresh activity reads the modes back from preferences, which outlive it within the
        // test.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio452650.class).setup();
        activity = controller.get();
        host.run();
        // Called directly so the menu's checked states are set from the restored modes before they
        // are read.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheRowChosen() throws IOException {
        open();
        tapRow(ASSET);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone A 440 Hz"));

        // Group 4 on a row shares that row, not the playing track, as its title followed by its
        // URL.
        assertTrue(contextItem(4, REMOTE));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote tone " + base + "audio/remote_tone.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopEndsPlayback() throws IOException {
        open();
        tapRow(ASSET);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();

        assertTrue(host.player.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws IOException {
        open();
        // Group 6 asks for a row's track info.
        contextItem(6, ASSET);

        Dialog dialog = trackInfoDialog();
        assertEquals("Tone A 440 Hz", text(dialog, R.id.title_text));
        assertEquals("A one second sine tone, stored with the app", text(dialog, R.id.description_text));
        // An asset has no stream status, so that text view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws IOException {
        open();
        contextItem(6, STREAM);

        Dialog dialog = trackInfoDialog();
        // A stream's title is followed by two line breaks and the song read from the status page.
        assertEquals("Local live stream" + System.lineSeparator() + System.lineSeparator() + "Local Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 5 (4 unique)")
                && status.contains("Peak listeners: 9") && status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void unreachableStatusPageShowsTheStreamAloneAndIsNotAskedAgain() throws IOException {
        open();
        // With the server down, the status fetch for the stream fails.
        server.stop(0);
        contextItem(6, STREAM);

        Dialog dialog = trackInfoDialog();
        assertEquals("Local live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The failing URL is recorded, and the second request for the same stream starts no fetch
        // (trackInfoTask stays null) yet still shows the dialog.
        assertEquals(base + "stream", activity.lastBadHtml);

        dialog.dismiss();
        contextItem(6, STREAM);
        assertNull(activity.trackInfoTask);
        assertTrue(trackInfoDialog().isShowing());
    }

    @Test
    public void setAsNotificationSoundAsksBothPermissionsThenSetsIt() throws IOException {
        // External storage is reported as mounted before the ringtone flow starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is refused at first, so group 2 (set as notification sound) must
        // first send the user to the system page.
        ScreenHost.allowWriteSettings(false);
        open();
        assertTrue(contextItem(2, ASSET));

        // Write settings: the confirm dialog leads to the system page, which grants it
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        ScreenHost.allowWriteSettings(true);
        // Returning from the settings page with access granted moves the flow on to the storage
        // permission.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);

        // Storage: requested with the menu group as request code, then granted
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(ScreenHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();

        // Exactly one SetRingtoneService start, and a default notification sound is now set.
        assertEquals(1, startedRingtoneServices());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsRefusedAsARingtone() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHost.allowWriteSettings(true);
        shadowOf(ScreenHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Group 1 on the stream row is refused with a toast before any service starts.
        contextItem(1, STREAM);

        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, startedRingtoneServices());
    }

    @Test
    public void aDeniedStoragePermissionSetsNoSound() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHost.allowWriteSettings(true);
        open();
        // Group 3 on an asset asks for storage with request code 3.
        contextItem(3, ASSET);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        // A denied storage permission leaves SetRingtoneService unstarted.
        assertEquals(0, startedRingtoneServices());
    }

    @Test
    public void cacheActionsOfTheRowMenuGoThroughAudioCacheService() throws IOException {
        open();
        String url = base + "audio/remote_tone.ogg";
        // Before caching, the remote row offers track info (6) but not group 19.
        assertNotNull(rowMenu(REMOTE, 6));
        assertNull(rowMenu(REMOTE, 19));
        // Group 12 downloads the row through the cache: the file exists with all 4096 served
        // bytes.
        select(REMOTE, 12);
        File cached = new File(host.cache.getFilePath(url));
        assertTrue(cached.exists());
        assertEquals(4096, cached.length());

        // Group 19 removes the cached file, and group 12 is offered again.
        select(REMOTE, 19);
        assertFalse(cached.exists());
        assertNotNull(rowMenu(REMOTE, 12));
    }

    @Test
    public void cacheSyncForgetsAFileThatIsGoneWhenTheScreenComesBack() throws IOException {
        open();
        String url = base + "audio/remote_tone.ogg";
        select(REMOTE, 12);
        assertNotNull(rowMenu(REMOTE, 19));
        // The cached file is deleted behind the cache's back; when the screen comes back from a
        // stop, the cache sync must notice it is missing.
        assertTrue(new File(host.cache.getFilePath(url)).delete());

        // A stop and restart without recreating the activity, so only the resume path can notice
        // the missing file.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertNull(rowMenu(REMOTE, 19));
        assertNotNull(rowMenu(REMOTE, 12));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws IOException {
        open();
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        ScreenHost.idle();
        // Taken after the scroll settles; it must be past row 0 for the restore check to mean
        // anything.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        contextItem(6, ASSET);
        trackInfoDialog();

        // recreate() rebuilds the activity as a rotation would, so the dialog and list position
        // must come from saved state.
        controller.recreate();
        activity = controller.get();
        host.run();

        // The new activity knows it was showing track info and shows the dialog again with the
        // same track.
        assertTrue(activity.showingTrackInfo);
        assertEquals("Tone A 440 Hz", text(trackInfoDialog(), R.id.title_text));
        list = (RecyclerView) view(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void rotationWhileAnAssetsTrackInfoIsFetchedShowsItOnceRestored() throws IOException {
        open();
        RoboMenuItem item = new RoboMenuItem(ASSET);
        item.setGroupId(6);
        // The host is not run, so the track info fetch is still pending when the state is saved.
        activity.onContextItemSelected(item);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();

        // Rotated before the fetch answered; the platform prepares the restored dialog 3 again
        // (Robolectric leaves that to the test) before the playlist is loaded again.
        controller = Robolectric.buildActivity(Audio452650.class).setup(state);
        activity = controller.get();
        // Dialog 3 is the one the platform would prepare again on restore; the host runs only
        // after this, so the fetch answers into the restored dialog.
        activity.showDialog(3);
        host.run();
        assertEquals("Tone A 440 Hz", text(trackInfoDialog(), R.id.title_text));
    }
}
