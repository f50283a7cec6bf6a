package com.mivorio.dev763603.app879217;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * The player: a bound and started service that plays the tracks of a Playlist through
 * MediaPlayer. Asset tracks are read from the playlist's asset folder, other tracks are played
 * from their url (a network URL or a local file path). Screens send it the actions below and
 * follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev763603.app879217.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev763603.app879217.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev763603.app879217.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev763603.app879217.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev763603.app879217.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev763603.app879217.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev763603.app879217.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app879217.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev763603.app879217.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.mivorio.dev763603.app879217.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev763603.app879217.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev763603.app879217.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev763603.app879217.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev763603.app879217.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev763603.app879217.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev763603.app879217.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev763603.app879217.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev763603.app879217.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.broadcast.ERROR";

    // The cache file every screen sets as AudioCacheService's current file
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, told by the playlist managers (from their worker threads) about lists. */
    private static volatile AudioService instance;

    /** Position in milliseconds at which the next track started begins; it is used up by that track. */
    public int startOffset;

    /**
     * Nothing here resets it after a play; it stays as last set.
     */
    private boolean restartRequested;
    private Playlist playlist;
    /** Set when the manager reports the service's list as expanded: a newer list replaces it. */
    private boolean playlistExpanded;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY request waiting for its playlist, sent by PLAYLIST_LOAD_INTENT, to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 means no index. playTrack then falls back to the current index, else 0.
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver loadFailedReceiver;

    /**
     * Called by a playlist manager when it has loaded a playlist file. A PLAY request waiting for
     * that list plays it; a service holding the list as it was before expanding takes the loaded one.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Managers call from worker threads. Posting to the main looper keeps every field of the
        // service touched on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The instance is read when the runnable runs, not when it is posted, because the
                // service may have been destroyed in between.
                AudioService service = instance;
                if (service != null && loaded != null) {
                    service.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has expanded a playlist; gets the list as it was before
     * expanding. If the service holds that list, the next PLAY request that can load the list
     * reloads it first.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && original != null && service.playlist != null
                        && (service.playlist.matches(original) || sameId(service.playlist, original.id))) {
                    service.playlistExpanded = true;
                }
            }
        });
    }

    private static boolean sameId(Playlist list, String id) {
        return list != null && id != null && id.equals(list.id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only while it still points at this service, so a newer instance is
        // not lost.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra the previous type is kept. It goes out with every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load happens only when the held list has another id or was expanded. Without a
            // load intent or id, the held list plays even if its id differs.
            if (loadIntent != null && playlistId != null && (!sameId(playlist, playlistId) || playlistExpanded)) {
                requestPlaylist(loadIntent, playlistId, index,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE));
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS always restarts the track, even when the current one is paused on the same
            // item.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        clearPendingRequest();
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistExpanded = false;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** With true, a PLAY request for the paused track starts it again instead of resuming it. */
    public void setRestartRequested(boolean restartRequested) {
        this.restartRequested = restartRequested;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** True while the current track comes from the network rather than an asset or a local file. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** True once the current track is prepared, i.e. has a position and a duration. */
    public boolean isInitialized() {
        return player != null && prepared;
    }

    public int getCurrentPosition() {
        return isInitialized() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isInitialized() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isInitialized()) {
            player.seekTo(position);
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track (its url when it has none); empty when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored, since each track gets
        // a new player.
        if (mp != player) {
            return;
        }
        prepared = true;
        // The seek happens before start, so playback begins at the offset. The offset is cleared
        // only here, so a track that fails to prepare passes it on to the next one.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        startOffset = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            advance(Playlist.AdvanceReason.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and skip ahead.
        return true;
    }

    /** Plays the track at index; the paused current track resumes unless a restart was requested. */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An invalid index such as -1 with current index 3 plays track 3; with no valid current
        // index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The same track (same url and title) is not restarted. When paused it resumes; while
        // playing or preparing only the index moves, even to a duplicate elsewhere in the list.
        if (!restartRequested && state != PlayerState.Stopped && player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            playlist.setCurrentIndex(index);
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    /** Moves through the list as its repeat and shuffle modes say; stops at the end of the list. */
    private void advance(Playlist.AdvanceReason reason) {
        // next returns false at the end of the list when no repeat applies; stop() then also ends
        // the started service.
        if (playlist != null && playlist.size() > 0 && playlist.next(reason)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void startItem(AudioItem item) {
        // The old player is always released first. A null item leaves the service stopped with no
        // current item.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        // setWakeMode needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset path: folder "rock" and url "a.mp3" give "rock/a.mp3". openFd fails on
                // compressed assets, so such a track ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
                streaming = false;
            } else {
                // A track downloaded to the screens' cache plays from its file
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                // The cached file is used only when the entry is cached and the file still exists;
                // otherwise the url is played.
                String cached = (cache != null && cache.isCached(item.url)) ? cache.getFilePath(item.url) : null;
                boolean fromCache = cached != null && new File(cached).exists();
                player.setDataSource(fromCache ? cached : item.url);
                // A local file path or a cached copy does not count as streaming; only a network
                // url does.
                streaming = !fromCache && URLUtil.isNetworkUrl(item.url);
            }
            // The state and track broadcasts go out before prepareAsync; onPrepared later moves
            // the state to Playing.
            setState(PlayerState.Preparing);
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText(getNowPlayingText());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        clearPendingRequest();
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends only the started state; bound clients keep the service alive.
        stopSelf();
    }

    /** Drops the player of a track that cannot be played and tells the screens why. */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlayerState.Stopped);
        String name = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.url);
        sendError(getString(R.string.player_error_unable_to_play, name));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Sends the manager's load intent and keeps the request until the list arrives or fails. */
    private void requestPlaylist(PendingIntent loadIntent, String playlistId, int index, String managerPrefix, String title) {
        // An earlier waiting request is dropped and the current track stops while the new list
        // loads.
        clearPendingRequest();
        releasePlayer();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a prefix no failure is heard; the request waits until its list arrives or
        // another request replaces it.
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failure reported after the request was met or cleared is ignored.
                    if (pendingPlaylistId != null) {
                        clearPendingRequest();
                        setState(PlayerState.Stopped);
                        sendError(getString(R.string.player_error_playlist_not_loaded));
                    }
                }
            };
            // With prefix "x." the filter hears "x.broadcast.PLAYLIST_NOT_LOADED" and
            // "x.broadcast.ERROR". The category must be in the filter, since the managers'
            // broadcasts carry it.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        setState(PlayerState.Preparing);
        if (title != null) {
            sendNowPlayingText(title);
        }
        try {
            // The pending id and index are set before sending, so a reply posted back to the main
            // thread always finds them.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingRequest();
            setState(PlayerState.Stopped);
            sendError(getString(R.string.player_error_playlist_not_loaded));
        }
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // Only the requested id is taken; other loaded lists are ignored unless the held list was
        // expanded.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            clearPendingRequest();
            setPlaylist(loaded);
            playTrack(index);
        } else if (playlistExpanded && sameId(playlist, loaded.id)) {
            // The list in use was expanded since: take the loaded copy, keeping the current track's place
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            // When the current track is not in the loaded copy, that copy keeps its own current
            // index.
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the player state so screens that hold the list can read it.
            playlist.playerState = newState;
        }
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT. A receiver's filter must add it, since each
        // category of an intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
