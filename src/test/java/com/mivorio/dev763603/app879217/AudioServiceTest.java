/*
 * Drives AudioService under Robolectric by passing start intents straight to onStartCommand and
 * then draining the main looper, and checks both the service's getters and the local broadcasts it
 * sends. setUp registers a receiver for the service's broadcast actions before the service is
 * built, and it records every MediaPlayer that is created, so a test can tell whether a player was
 * reused or replaced. Each track is registered with the shadow media player at a fixed duration,
 * so moving the looper clock on by that duration plays a track to its end. Broadcasts collect in
 * one list per test, and states() and last() read that list back in arrival order.
 */
package com.mivorio.dev763603.app879217;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of the service's action, extra and broadcast names; every name below is built
     * by concatenation, for example P + "broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev763603.app879217.";
    /**
     * Length in ms of every registered track; finishTrack advances the clock by exactly this much.
     */
    private static final int DURATION = 1000;

    private AudioService service;
    /**
     * Overwritten by the create listener each time a MediaPlayer is built, so it always holds the
     * newest player.
     */
    private MediaPlayer lastPlayer;
    /**
     * Matching broadcasts in arrival order; JUnit makes a new test instance per test, so the list
     * starts empty and is cleared explicitly only in the error test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Installed before the service exists, so no player creation goes unrecorded.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = player;
            }
        });
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An IntentFilter matches only if it lists every category the intent carries, so
        // broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Built after the receiver is registered, so no broadcast from the service can be missed.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // The service is destroyed directly rather than through a controller, so each test
        // releases the player it left behind.
        service.onDestroy();
    }

    private static String url(int i) {
        return "http://localhost/track" + i + ".mp3";
    }

    /** A list "p1" of three remote tracks "T0".."T2", each registered with the media player. */
    private static Playlist playlist() {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Without this media info the shadow player knows nothing about the URL; the 0
            // preparation delay makes preparing finish at once, and DURATION sets how long
            // playback lasts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            items.add(new AudioItem("T" + i, url(i), "", AudioItem.Source.REMOTE));
        }
        return new Playlist("p1", "List", items);
    }

    /**
     * Pass -1 as trackIndex for actions that ignore it. The intent is handled synchronously, and
     * idle() then runs whatever the service posted to the main looper.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs every task that is already due, without moving the clock, so a playing track does
        // not complete here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end (and the next one, if any, get prepared). */
    private static void finishTrack() {
        // Moving the clock by one full track length fires the completion that the shadow player
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * Picks the STATE extra of each STATE_CHANGED broadcast in order, e.g. Preparing then Playing
     * for a single play.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with that action, or null when none has arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Returns null when nothing is playing, so asserting a title also asserts that playback is
     * running.
     */
    private String playingTitle() {
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    @Test
    public void playPauseResumeSeekStopAndTheirBroadcasts() {
        Playlist list = playlist();
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);

        assertEquals("T1", playingTitle());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertTrue(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        // Both states appear after one send because the zero preparation delay lets idle() finish
        // preparing as well.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("T1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);

        // Kept so the resume below can be checked to reuse this exact player.
        MediaPlayer player = lastPlayer;
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(service.getCurrentPosition() >= 0);
        // Play on the paused track resumes it with the same player
        send(service.getPlayAction(), 1);
        assertEquals("T1", playingTitle());
        assertSame(player, lastPlayer);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        service.seekTo(500);
        idle();
        // The seek position is reported back unchanged as 500; -1 is the default, seen only if the
        // extra is missing.
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isInitialized());
        // After a stop, the position reads as -1 because the player is no longer initialized.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        // A restart request plays the paused track again from the start on a new player
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        player = lastPlayer;
        // With a restart requested, a play on the paused track rebuilds the player instead of
        // resuming, so lastPlayer changes.
        service.setRestartRequested(true);
        send(service.getPlayAction(), 0);
        assertNotSame(player, lastPlayer);
        assertEquals("T0", playingTitle());
    }

    @Test
    public void completionNextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = playlist();
        service.setPlaylist(list);

        // Completion moves on; after the last track it stops when repeat is off
        send(service.getPlayAction(), 1);
        // T1 runs out, and with no preparation delay T2 is already playing when the clock stops.
        finishTrack();
        assertEquals("T2", playingTitle());
        // T2 is the last of three tracks and repeat is off, so nothing follows it.
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, completing index 2 wraps to index 0.
        finishTrack();
        assertEquals("T0", playingTitle());
        // Previous from index 0 wraps back to index 2 under ALL_TRACKS, and next wraps forward
        // again.
        send(service.getPreviousAction(), -1);
        assertEquals("T2", playingTitle());
        send(service.getNextAction(), -1);
        assertEquals("T0", playingTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        MediaPlayer player = lastPlayer;
        // ONE_TRACK replays T0 on completion, and the replay uses a new player, as assertNotSame
        // confirms.
        finishTrack();
        assertEquals("T0", playingTitle());
        assertNotSame(player, lastPlayer);
        // A manual next leaves the repeated track
        send(service.getNextAction(), -1);
        assertEquals("T1", playingTitle());

        // Shuffled: next goes through every track once in the list's play order, then stops
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The play order is rebuilt here while T1 is playing; the service then follows the list's
        // order, whatever it is.
        list.shuffle();
        Set<String> played = new HashSet<>();
        played.add(playingTitle());
        send(service.getNextAction(), -1);
        played.add(playingTitle());
        finishTrack();
        played.add(playingTitle());
        // Three distinct titles from three plays show that no track was repeated before the order
        // ran out.
        assertEquals(3, played.size());
        // Every track has been played once in shuffled order and repeat is off, so a further next
        // stops playback.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception {
        // An empty file is enough, because the shadow player reads media info rather than the
        // file's bytes.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "t1.mp3");
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AudioCacheMap cache = new AudioCacheMap(null);
        // Maps the URL of track 1 to the local file and marks it downloaded; track 2 gets no
        // entry, so it stays remote.
        cache.setFilePath(url(1), file.getPath());
        cache.setDownloaded(url(1), true);
        // The cache is stored statically under this name, which is why the finally block resets it
        // to null for later tests.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist());
            send(service.getPlayAction(), 1);
            // The data source given to the player is the file path rather than the URL, and the
            // service reports that it is not streaming.
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(lastPlayer).getDataSource());
            assertFalse(service.isStreaming());

            send(service.getPlayAction(), 2);
            assertEquals(DataSource.toDataSource(url(2)), shadowOf(lastPlayer).getDataSource());
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void trackThatCannotBePlayedBroadcastsAnError() {
        // An asset under a folder named "nowhere" cannot be opened, which drives the failure path.
        Playlist list = new Playlist("p2", "Bad", Arrays.asList(
                new AudioItem("Missing", "missing.mp3", "", AudioItem.Source.ASSET)));
        list.folder = "nowhere";
        service.setPlaylist(list);

        // An asset that is not there
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error text is built from the item's title, here "Missing".
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A player error while playing
        broadcasts.clear();
        service.setPlaylist(playlist());
        send(service.getPlayAction(), 0);
        // Simulates the player reporting an unknown media error while T0 plays; the service then
        // stops and drops its player.
        shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertTrue(service.isStopped());
        assertFalse(service.isInitialized());
        assertEquals("Unable to play T0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    private static final String FILENAME = "Audio452650_playlist.json";

    /** Sends a PLAY for list "p1" as Audio452650 does it; returns the load intent it started, if any. */
    private Intent playWithLoadIntent(int trackIndex) {
        // Builds a PLAY that names the list by id and carries a pending intent that asks the
        // screen's manager to load it. The return value is the service the app started next, or
        // null when no load was needed.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYLIST_ID", "p1");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio452650_PlaylistManager.getPrefix());
        intent.putExtra(P + "extra.TITLE", "Waiting");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audio452650_PlaylistManager.createLoadIntent(app, FILENAME), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle();
        // Reads the shadow application's queue of started services, so a non-null result proves
        // that the pending intent was sent.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the load intent through the screen's playlist manager. */
    private static void runManager(Intent load) {
        // Handles the load synchronously on the test thread; idle() then delivers whatever the
        // manager reported to the service.
        Robolectric.buildService(Audio452650_PlaylistManager.class).create().get().onHandleIntent(load);
        idle();
    }

    @Test
    public void playWithLoadIntentLoadsTheMissingPlaylistThenPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes list p1 to the file that the load intent names, so the manager has something to
        // read.
        new Playlist.PlaylistLoader(playlist()).save(app, FILENAME);

        // No list: the manager is asked to load it, and the loaded list is played
        Intent load = playWithLoadIntent(2);
        assertTrue(service.isPreparing());
        assertEquals("Waiting", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // A loaded list with a different id is ignored, so the service still has no playlist.
        AudioService.onPlaylistLoaded(new Playlist("other", "Other", new ArrayList<AudioItem>()));
        idle();
        assertNull(service.getPlaylist());
        runManager(load);
        Playlist loaded = service.getPlaylist();
        assertEquals("p1", loaded.id);
        // Once p1 arrives, the track index held from the request, 2, is played.
        assertEquals("T2", playingTitle());

        // The list is there: no load, the track plays at once
        assertNull(playWithLoadIntent(0));
        assertEquals("T0", playingTitle());

        // Once the manager has expanded that list, the next request reloads it
        AudioService.onPlaylistExpanded(loaded);
        idle();
        load = playWithLoadIntent(1);
        assertTrue(service.isPreparing());

        // The manager cannot load it: the request ends with an error
        app.deleteFile(FILENAME);
        runManager(load);
        assertTrue(service.isStopped());
        assertEquals("Unable to load the playlist", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A later load of that list replaces the expanded one, without playing
        Playlist reloaded = playlist();
        // A loaded list with the same id replaces the current one by reference, but it starts no
        // playback, since no request is pending.
        AudioService.onPlaylistLoaded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertTrue(service.isStopped());
    }
}
