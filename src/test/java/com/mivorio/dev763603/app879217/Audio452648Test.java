/*
 * Drives Audio452648 through Robolectric with ScreenHost answering the services it binds and
 * starts. It checks the screen's fixed four-track list, playing through AudioService, player
 * broadcasts, shuffle and repeat modes, sharing, the track-info dialog, ringtone and cache
 * actions, and rotation. setUp starts an HTTP server with no handlers on a free loopback port,
 * opens the screen and runs the host, so every test begins with the screen loaded. Tests add
 * handlers with serve and point a row at base when they need the network. choose leaves started
 * services queued for nextStartedService, while select also runs the host.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Audio452648 as Robolectric starts it, with ScreenHost answering its binds and started services:
 * its static playlist, playing through AudioService, the controls and menus, the track-info
 * dialog, ringtones, the cache actions and rotation.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp-mdpi")
public class Audio452648Test {
    /**
     * Row positions of the asset, the remote file and the live stream; row 1 is a second asset.
     */
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private ScreenHost host;
    private ActivityController<Audio452648> controller;
    private Audio452648 screen;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // There are no contexts yet, so until serve adds one every path gets the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Server root; a stream row pointed at it has its status page fetched from /7.html below
        // it.
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new ScreenHost();
        // Opening in setUp means each test sees the screen already created and the host already
        // run.
        controller = Robolectric.buildActivity(Audio452648.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
    }

    private void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            // Sending length 0 for an empty body makes HttpServer use chunked encoding, so the 404
            // path still ends with an empty answer.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    private View row(int row) {
        // The row must be laid out, as the holder is used directly.
        return list().findViewHolderForAdapterPosition(row).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the row's context menu item of the group; the started services are left queued. */
    private void choose(int row, int group) {
        // The assertion message names the group and the row, so a missing action shows which one
        // failed.
        MenuItem item = ScreenHost.rowMenuItem(screen, row, group);
        assertNotNull("group " + group + " on row " + row, item);
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(item));
        ScreenHost.idle();
    }

    private void select(int row, int group) {
        choose(row, group);
        host.run();
    }

    private Intent nextStartedService() {
        // Each call takes the next started service off the application's queue, so each intent is
        // read once.
        return shadowOf(ScreenHost.app()).getNextStartedService();
    }

    /**
     * The track-info dialog (2) now showing. It is dropped afterwards: Robolectric's showDialog
     * prepares a dialog only when it creates it, where Android prepares it at every show.
     */
    private Dialog trackInfo() {
        // The dialog the screen created for id 2.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        screen.removeDialog(2);
        return dialog;
    }

    private String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null rather than empty text for a hidden view, so assertNull checks that the
        // field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Intent sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Every share must start an ACTION_SEND activity.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void opensWithItsStaticPlaylistAndHandsItToThePlayer() {
        assertEquals(Arrays.asList(
                "First tone | A one-second tone at 440 Hz, shipped with the app.",
                "Second tone | A one-second tone at 660 Hz, shipped with the app.",
                "Remote tone | A tone fetched from a local web server.",
                "Local radio | A live stream from a local Shoutcast-style server."), ScreenHost.rows(screen));
        assertEquals("Mivorio Audio 452648", screen.getTitle().toString());
        // No intent reached a playlist manager, so this screen builds its list without one.
        for (Intent intent : host.delivered) {
            assertFalse(intent.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        Playlist playlist = host.player.getPlaylist();
        assertEquals(4, playlist.size());
        // Row 3 must be marked as a live stream, which the download and alarm checks below rely
        // on.
        assertTrue(item(STREAM).source.isLiveStream());
        // The same folder this screen's SetRingtoneService intents carry.
        assertEquals("Audio452648/playlist_879217_763603_452648", playlist.folder);
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w640dp-h360dp")
    public void rowTapPlaysTheTrackThroughAudioService() {
        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, host.player.getState());
        assertEquals("Second tone", host.player.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());

        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Scrolling the short landscape window to the stream row pushes row 1 off the top.
        rows.scrollToPositionWithOffset(STREAM, 0);
        ScreenHost.idle();
        assertTrue(rows.findFirstVisibleItemPosition() > 1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        ScreenHost.idle();
        // After going to the current track, the playing row 1 is the first visible row again.
        assertEquals(1, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void controlsPauseResumeAndStepThroughThePlaylist() {
        click(R.id.next);  // not playing yet: only the selection moves
        click(R.id.play);
        assertEquals("First tone", host.player.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Second tone", host.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("First tone", host.player.getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, host.player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, host.player.getState());
    }

    @Test
    public void playerBroadcastsReachTheControlsOnlyWhileThisPlaylistPlays() {
        // A local ERROR broadcast with a message, sent once with no playlist in the player and
        // once after a row of this screen starts playing.
        Intent error = new Intent(ScreenHost.P + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ScreenHost.P + "extra.ERROR_MESSAGE", "Cannot play");
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        // With no playlist in the player, the error is not this screen's and the title stays
        // unchanged.
        host.player.setPlaylist(null);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        host.run();
        assertEquals("No track", title.getText().toString());

        row(0).performClick();
        host.run();
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        host.run();
        // Now this screen's playlist is playing, so the message replaces the title.
        assertEquals("Cannot play", title.getText().toString());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getPlaylist().shuffleMode);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The menu item sets the mode directly, here from ALL_TRACKS straight to OFF.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingAndARemoteTrackWithItsUrl() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // Nothing is playing yet, so the text falls back to the app's name.
        assertEquals("Listening to " + screen.getString(R.string.app_name),
                sharedText().getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // While playing, the share text is the player's now-playing text.
        assertEquals("Listening to " + host.player.getNowPlayingText(), sharedText().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares that row's track; for the remote row the text ends with its URL.
        select(REMOTE, 4);
        assertEquals("Listening to Remote tone " + item(REMOTE).url, sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromTheMenuStopsThePlayer() {
        row(0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, host.player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        // Group 6 looks up the row's track info and then shows dialog 2 with the result.
        select(ASSET, 6);
        Dialog dialog = trackInfo();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("First tone", shown(dialog, R.id.title_text));
        assertEquals("A one-second tone at 440 Hz, shipped with the app.", shown(dialog, R.id.description_text));
        // An asset has no server status, so that view is hidden.
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() {
        // The test expects 12, 30, 100, 9 and 128 back as listeners, peak, max, unique and
        // bitrate, and the last field as the title's second part.
        serve("/7.html", 200, "<html><body>12,1,30,100,9,128,Now Song</body></html>".getBytes(StandardCharsets.UTF_8));
        // Points the stream row at the test server, so its status page is fetched from there.
        item(STREAM).url = base;
        select(STREAM, 6);
        Dialog dialog = trackInfo();
        assertTrue(dialog.isShowing());
        // The dialog joins its lines with the platform separator, so the expected text is built
        // with it.
        String nl = System.getProperty("line.separator");
        assertEquals("Local radio" + nl + nl + "Now Song", shown(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorPaths() {
        // A missing asset drops the progress dialog and shows no track info.
        item(ASSET).url = "missing.wav";
        select(ASSET, 6);
        // Neither the progress dialog (3) nor the track-info dialog (2) is left open.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        // A status page the server refuses shows the stream's own title without a status.
        serve("/7.html", 404, new byte[0]);
        item(STREAM).url = base;
        select(STREAM, 6);
        Dialog dialog = trackInfo();
        assertEquals("Local radio", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));

        // Cancelling the progress dialog cancels the lookup.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        select(1, 6);
        // The screen holds the running lookup in metadataTask while dialog 3 is up.
        assertNotNull(screen.metadataTask);
        shadowOf(screen).getDialogById(3).cancel();
        host.run();
        // Cancelling clears the task, the pending item and the dialog.
        assertNull(screen.metadataTask);
        assertNull(screen.pendingItem);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private void allowRingtones() {
        // Grants write-settings access and storage permission and mounts storage; the tests below
        // take these away one at a time.
        ScreenHost.allowWriteSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void setAsRingtoneHandsTheTrackToSetRingtoneService() {
        allowRingtones();
        // choose rather than select, so the started SetRingtoneService intent stays queued to be
        // read.
        choose(ASSET, 1);
        Intent intent = nextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        String extra = ScreenHost.P + "SetRingtoneService.";
        assertEquals("First tone", ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals("Audio452648/playlist_879217_763603_452648", intent.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(extra + "RINGTONE_TYPE", -1));
    }

    @Test
    public void setAsRingtoneErrorPaths() {
        allowRingtones();
        // Group 3 on the stream is refused with a toast.
        select(STREAM, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, group 2 on an asset is refused too.
        select(ASSET, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no external storage"));

        // Without the settings grant, the user is asked and sent to the system settings; once
        // back with the grant, the sound is set.
        ScreenHost.allowWriteSettings(false);
        select(ASSET, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        // The system screen for write access, answered by the result below.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ScreenHost.allowWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again before the result, so the waiting request can reach
        // SetRingtoneService.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(SetRingtoneService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void cacheActionsQueueCancelRewindAndDeleteARemoteTrack() throws Exception {
        String url = item(REMOTE).url;
        // Group 12 is built only for the remote track, not for the asset or the live stream.
        assertNull(ScreenHost.rowMenuItem(screen, ASSET, 12));
        assertNull(ScreenHost.rowMenuItem(screen, STREAM, 12));
        // Group 12 starts FileDownloader with the track's URL and marks the cache item QUEUED.
        choose(REMOTE, 12);
        Intent download = nextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(url, download.getStringExtra(ScreenHost.P + "extra.FROM_URI"));
        assertEquals(CacheItem.State.QUEUED, host.cache.getItem(url).state);

        // Group 13 sends FileDownloader its cancel action.
        choose(REMOTE, 13);
        assertEquals(ScreenHost.P + "FileDownloader.action.CANCEL", nextStartedService().getAction());

        // The cache map behind host.cache, reached through the adapter's cache file name, so
        // changes made here show through the host.
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        cache.setState(url, CacheItem.State.READY);
        cache.setProgress(url, 5000);
        // Group 18 on a READY item with progress 5000 sets the progress back to 0.
        select(REMOTE, 18);
        assertEquals(0, host.cache.getItem(url).progress);

        // A real empty file at the cache's own path, so group 19 has a file to delete.
        File file = new File(cache.createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFilePath(url, file.getPath());
        cache.setDownloaded(url, true);
        select(REMOTE, 19);
        assertFalse(file.exists());
        assertFalse(host.cache.isItemCached(url));
    }

    @Test
    public void downloadAndPlayHandsThePlayIntentToTheCache() throws Exception {
        // Group 11 starts the download with a PendingIntent that plays the track once it is
        // cached.
        choose(REMOTE, 11);
        Intent download = nextStartedService();
        PendingIntent play = download.getParcelableExtra(ScreenHost.P + "extra.AUTOPLAY_INTENT");
        // The saved intent is the play request: the remote row's index and this screen's class
        // name as the playlist id.
        Intent playIntent = shadowOf(play).getSavedIntent();
        assertEquals(ScreenHost.P + "audio.action.PLAY", playIntent.getAction());
        assertEquals(REMOTE, playIntent.getIntExtra(ScreenHost.P + "extra.TRACK_INDEX", -1));
        assertEquals(screen.getClass().getName(), playIntent.getStringExtra(ScreenHost.P + "extra.PLAYLIST_ID"));
    }

    @Test
    public void cacheSyncOnStartMatchesTheFlagsToTheFilesOnDisk() throws Exception {
        // Two marks that disagree with the disk: kept has a file and the DOWNLOADED state, gone is
        // flagged as downloaded but has no file.
        AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
        String kept = item(REMOTE).url, gone = item(1).url;
        File file = new File(cache.createFilePath(kept));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setFilePath(kept, file.getPath());
        cache.setState(kept, CacheItem.State.DOWNLOADED);
        cache.setDownloaded(gone, true);
        // Stopping and starting the same activity runs its start again, and the flags are then
        // matched to the files.
        controller.pause().stop().restart().resume();
        host.run();
        assertTrue(host.cache.isItemCached(kept));
        assertFalse(host.cache.isItemCached(gone));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayer() {
        // Row 0 plays while dialog 2 shows row 1's track, so the rotation must keep the two apart.
        row(0).performClick();
        host.run();
        select(1, 6);
        controller.recreate();
        // recreate builds a new activity; the old reference is the destroyed screen.
        screen = controller.get();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Second tone", shown(dialog, R.id.title_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("First tone", host.player.getCurrentItem().title);
    }

    @Test
    public void rotationWhileAnAssetsTrackInfoIsFetchedAndThePlaylistLoadsShowsIt() {
        // Dropping tasks leaves the asset's lookup unfinished when the state is saved.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        choose(ASSET, 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Back while its playlist manager still loads; the platform prepares the restored dialog 3
        // again (Robolectric leaves that to the test).
        ScreenHost.app().getSharedPreferences(ScreenHost.P + "Audio452648.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        // setup(state) restores the screen and its saved dialogs from the bundle.
        controller = Robolectric.buildActivity(Audio452648.class).setup(state);
        screen = controller.get();
        screen.showDialog(3);
        host.run();
        // Dialog 3 gives way to the track-info dialog with row 0's title once the lookup runs.
        assertEquals("First tone", shown(trackInfo(), R.id.title_text));
    }
}
