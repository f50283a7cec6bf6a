/*
 * Shows one screen's audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService tracks downloaded and queued tracks. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio452642_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; each new playlist
 * replaces the playlist field, gets the stored shuffle and repeat modes, and is handed to the
 * service and the adapter. Player broadcasts and a one-second progress runnable keep the seek bar,
 * times, title and play/pause buttons current, and CacheSyncTask reconciles cache entries with the
 * player on a background thread. Bindings and receivers are made in onStart and released in
 * onStop. Tone, share, info and download actions on a track go through the context menu, with
 * permission steps carried by pendingType and pendingPosition.
 */
package com.mivorio.dev763603.app879217;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the activity and as the click, item-click and item-context listener, and refreshAdapter
 * hands it to PlaylistAdapter in all three roles.
 */
public class Audio452642 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Name of the SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences(MODE_PRIVATE), which holds the list scroll index and current track.
     */
    private final static String PLAYLIST_PREFS_KEY = "com.mivorio.dev763603.app879217.AudioActivity";

    /** The asset folder of the screen's tracks, given to every playlist it builds. */
    private static final String ASSET_FOLDER = "Audio452642/playlist_879217_763603_452642";

    /**
     * Group ids for context-menu items. onContextItemSelected switches on the group id and reads
     * the track position from the item id, so every group must have its own value.
     * onItemContextMenu adds items for the track-info, ringtone, notification, alarm and share
     * groups, and onContextItemSelected also handles the download, playback and cache groups.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_RESUME = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESTART = 18;
    static final int MENU_GROUP_DELETE_CACHED = 19;

    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with this activity
     * and the key "material".
     */
    static private MivorioActivity.ParentChecker navigation = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;
    /**
     * Kept and reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing a second one.
     */
    private Toast toast = null;
    private View infoView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Gate the tone and share entries both when onItemContextMenu builds the menu and again when
     * onContextItemSelected handles a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Null whenever the options menu has no refresh item; startRefreshIfNeeded and
     * stopRefreshAnimation expand or collapse its action view only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu then
     * starts it. It is saved and restored across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for playlists that are
     * expanded through the playlist manager.
     */
    private boolean needRefresh;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, and onPrepareDialog scrolls back to it.
     */
    int scrollY;
    /**
     * True from the moment showTrackInfo's posted runnable opens dialog 2 until the user presses
     * OK or cancels it; onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track-info dialog. fillTrackInfo sets these strings, onPrepareDialog shows
     * them, and they are saved in the instance state so a rotated dialog keeps its content.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The track whose info is being fetched. It is set before dialog 3 is shown and cleared by
     * showTrackInfo, by cancelling the progress dialog and by onDestroy. It is saved as a
     * parcelable so a fetch can restart after rotation.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch, if any. Cancelling the progress dialog and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly.
     * onStop saves the playlist only when this is set, and onRestart reloads it only when this is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0, unless
     * autoPlayTrack asks for a specific track first.
     */
    private boolean playFirstPending;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefault. Share uses it to pick the app
     * label when no track text is available.
     */
    int labelIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * URL of the last live stream whose HTML lookup returned null or the empty result. isNewSource
     * uses it to skip repeating that lookup, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * The tone request waiting on a permission or settings screen: type 1 is ringtone, 2 is
     * notification and 3 is alarm, plus the track's row position. -1 in both means nothing is
     * pending. The type also serves as the permission request code.
     */
    private int pendingType = -1, pendingPosition = -1;

    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;

    /**
     * applyToolbarColor overwrites both values; onCreate calls it at its end, and
     * onToolbarSwatchReady calls it again. activeColor tints the transport controls and times, and
     * inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Background of the music-controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * This screen's playlist. It may be swapped for the service's own instance when the two are
     * the same playlist, so changes to its index or modes also reach the player.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, even if the view was missing. Several checks compare
     * it with the no_track string, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * serviceBinding is set in onStart before bindService and serviceBound is set on connection.
     * Together they stop onStart and playTrack from binding twice, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheControl cacheControl;
    private boolean retainingInstance;

    /**
     * Toggled on each blink tick; it picks whether the current-time label is shown or hidden next.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so posted runnables run on the UI
     * thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * used once, on service connection or adapter refresh, and then reset.
     */
    int autoPlayTrack = -1;

    /**
     * On connect it stores the service, refreshes the controls and makes the time blink if this
     * playlist is paused. It then reconciles playlists: if the service holds a non-empty playlist
     * that isSameAs this one, the screen adopts the service's instance; if the service holds none
     * or an empty one, the screen's playlist is handed over. A different non-empty playlist in the
     * service is left alone. Pending auto-play runs last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName nameComp, IBinder service) {
            // The binder must be a ServiceBinder, and its reference may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes the list and the player share one
                    // current index and one set of modes.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setRestartRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setRestartRequested(false);
                }

                // A specific auto-play track takes priority over playing the first track, and both
                // flags are cleared so neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateModeIndicators();
            // startCacheSync needs the playlist, the audio service and the cache service, so it is
            // called from both connections; whichever connects last actually starts the sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is told which cache files to use and the cache sync starts.
     * cacheControl is cleared on disconnect so it never outlives the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName nameComp, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfAbsent("Audio452642_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * flash while playback is paused; stopBlink stops the ticks and leaves the label visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pushes the service's position into the seek bar and the time label, then posts itself again
     * one second later, but only while the service is playing, so the loop ends on its own after a
     * pause or stop. A position of -1 is passed to the bar and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the delay to that view's message queue.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only when the service is connected and its playlist isSameAs this screen's. Most
     * player-driven UI updates and the whole AudioServiceReceiver are skipped when it is false, so
     * another screen's playback does not disturb this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the view up once and caches it; onStop clears some of these cached views so they are
     * found again after the next start.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text survives into onSaveInstanceState even when
        // the view is missing.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlink() {
        // Acts only once currentTimeView has been cached; otherwise any blink keeps running.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if it has not been cached, then sets both the bar and the current-time
     * label to zero.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads both modes from the playlist preferences rather than from the playlist, so the
     * indicators always show what was last stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getStoredShuffleMode());
        updateRepeatIndicator(getStoredRepeatMode());
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getToneName(int toneType) {
        switch (toneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + toneType);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     * Ringtone entries are hidden, and ringtone requests refused, when this is false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the pause button only when showPause is true and the service is playing this screen's
     * playlist; otherwise the play button shows. So while another screen's playlist plays, this
     * screen offers play.
     */
    private void updatePlayControls(boolean showPause) {
        boolean isPlayingPlaylist = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. There are three cases: the service plays this
     * playlist and is initialized (max, title, position, times, progress loop), it plays this
     * playlist but is not initialized (bar at 0), or anything else (bar disabled, times 0:00,
     * no_track title, no blink, list redrawn). The seek listener is installed again on every call
     * in the first two cases.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isInitialized()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is taken only when no title has been shown yet or the
                    // title is the no-track text, so a title set by a NOW_PLAYING_TEXT_CHANGED
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPos;
                    String timeNow = "0:00";
                    // A position of -1 means the service cannot report one; the bar then goes to 0
                    // and the label stays at 0:00. The same sentinel applies to the duration
                    // below.
                    if ((seekPos = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(seekPos);
                        timeNow = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeNow);

                    String timeTotal = "0:00";
                    if ((seekPos = audioService.getDuration()) != -1) {
                        timeTotal = TimeFormat.format(seekPos);
                    }
                    setTotalTime(timeTotal);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while audio is actually
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when this screen's playlist is playing.
                // The time label follows the drag even when it does not.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // recyclerView is assumed non-null here because onCreate always sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist and the player. For each item
     * that has a cache entry, a pin is dropped once caching is off or the source file is gone, and
     * an unpinned DOWNLOADED entry is pinned if its file still exists or reset to NONE if not.
     * With a service present it also starts queued downloads, marks stale PLAYING or STREAMING
     * entries as STOPPED, and mirrors the player's state on the current track. It returns whether
     * anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The background thread then reads this activity's
         * fields directly.
         */
        Audio452642 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean queueEnabled = CachePrefs.isQueueEnabled();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // current is the service's item only when the service holds this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    final AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from startCacheSync or
                    // onStop stops the walk between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;

                            final boolean isCurrentItem = item.isSameAs(current);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pin survives only if caching is enabled, the entry has a
                                // non-empty sourceUri, and the file that getFilePath gives for it
                                // exists; failing any one of these unpins the entry.
                                if (cacheItem.pinned) {
                                    boolean keep = cacheEnabled && activity.cacheService != null
                                            && cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists();
                                    if (!keep) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download whose file still exists becomes pinned;
                                    // otherwise its state goes back to NONE. Either way the list
                                    // must be redrawn.
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean keep = cacheEnabled && activity.cacheService != null
                                                && cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists();
                                        if (keep) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.State.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Reads the state from the CacheItem fetched at the top of this
                                // pass.
                                final CacheItem.State cacheItemState = cacheItem.state;

                                // A queued entry starts its default download only when queueing is
                                // enabled and the item is downloadable and not a live stream.
                                if (queueEnabled && cacheItemState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.url);
                                    }
                                } else if (cacheItemState == CacheItem.State.PLAYING || cacheItemState == CacheItem.State.STREAMING) {
                                    // Only the item the service is actually on may stay PLAYING or
                                    // STREAMING; any other item left in those states is set to
                                    // STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemState(url, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs whether or not the current item already has a cache entry, so
                            // the player's state is written for it either way.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Mirror the player's state on the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each item in the playlist for cached media
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean keep = cacheEnabled && activity.cacheService != null
                                            && cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists();
                                    if (!keep) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean keep = cacheEnabled && activity.cacheService != null
                                                && cacheItem.sourceUri != null && cacheItem.sourceUri.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheItem.sourceUri)).exists();
                                        if (keep) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.State.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the adapter, and the list is redrawn only when the
            // background pass reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs a playlist, the audio service and the cache service. Any earlier sync is cancelled
     * first, so only the newest state is reconciled.
     */
    private void startCacheSync() {
        if (playlist != null && audioService != null && cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * With no result, or the empty result, the dialog shows the track title alone and no stream
     * block. Otherwise a non-empty stream title is added after two line breaks, and a five-line
     * block of status, listeners, peak, maximum and bitrate is built. For example, a track
     * "Morning Show" with result title "Song A" gives "Morning Show", a blank line, then "Song A".
     * Artist, album and year are always cleared, and the description always comes from the track.
     */
    private void fillTrackInfo(AudioItem track, LoadResult result) {
        // == compares references, so only the exact instance that LoadResult.empty() returns
        // counts as empty here.
        if (result == null || result == LoadResult.empty()) {
            trackTitle = track.title;
            trackShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (result.getTitle().length() > 0) {
                trackTitle = track.title + lineSep + lineSep + result.getTitle();
            } else {
                trackTitle = track.title;
            }

            StringBuilder sb = new StringBuilder();
            // A nonzero status is shown as online and zero as offline.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));

            trackShoutcast = sb.toString();
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * Clears the task and pendingTrack at once, then posts the dialog work to the UI thread,
     * because metadata callbacks may arrive from elsewhere. The posted step dismisses the progress
     * dialog, fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfo(final AudioItem track, final LoadResult result) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // request builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(track, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(track.url);
                }
            });
        }
    }

    /**
     * A URL counts as new unless it is the last live URL whose HTML lookup came back empty
     * (lastBadHtml), which avoids repeating that failed fetch. A null URL never counts as new.
     */
    private boolean isNewSource(String metadataUrl) {
        return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
    }

    /**
     * From API 23, writing system settings needs the user's explicit grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        boolean hasAccess;
        if (Build.VERSION.SDK_INT >= 23) {
            hasAccess = Settings.System.canWrite(this);
        } else {
            hasAccess = true;
        }
        return hasAccess;
    }

    /**
     * Saves the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes from there. Cancel, back or a
     * dismiss clear the pending request.
     */
    private void requestWriteSettings(final int requestType, final int position) {
        pendingType = requestType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the settings screen opens
                                // on this app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev763603.app879217"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * With storage permission already granted, the tone is set at once and the pending request
     * cleared. Otherwise a rationale dialog or a direct permission request is made, using the tone
     * type as request code, and onRequestPermissionsResult later maps 1, 2 or 3 back to a tone
     * type.
     */
    private void requestSetTone(final int requestType, final int position) {
        pendingType = requestType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio452642.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // 1, 2 and 3 are the tone types chosen in onContextItemSelected, mapped here to the
            // RingtoneManager constants.
            switch (requestType) {
                case 1: {
                    setTone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast == null) {
                return;
            }
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * One listener serves both buttons, so callers tell them apart by whichButton.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL and any other mode load the shuffle icon and tint it inactive; SHUFFLE keeps the
     * current icon and only tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, stores it, and
     * refreshes the indicator. With SHUFFLE the screen playlist is reshuffled. The service's
     * playlist is reshuffled only when hasSameOrder says its order differs from the screen
     * playlist's, or there is no screen playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored with commit, which writes synchronously; getStoredShuffleMode reads this
                // value back, so the indicator and menu follow the preferences rather than the
                // playlist.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon tinted inactive, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon, both of the latter tinted active at
     * the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and to the screen playlist, refreshes the indicator, stores
     * the mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the two managed dialogs: id 2 is the track-info dialog, and id 3 is the indeterminate
     * progress dialog shown while metadata loads. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill the sections and onSaveInstanceState
                // can read the dialog's scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling mid-fetch stops the task and forgets the track, so no late
                        // result opens the info dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For id 2 it fills the info dialog. Artist, album, year, stream block and description each
     * show their heading, divider and text only when their string is non-empty. For id 3,
     * preparing the progress dialog is what starts the metadata fetch, so a dialog 3 requested
     * from the context menu or restored after rotation both start a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Returns early when the dialog is restored without content, or before the view was
            // inflated.
            if (!this.showingTrackInfo || this.infoView == null) {
                return;
            }

            TextView trackTitleText = (TextView) infoView.findViewById(R.id.title_text);
            if (trackTitleText != null) {
                // An empty title shows the track_has_no_title string instead.
                trackTitleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistDivider = infoView.findViewById(R.id.artist_line);
            TextView trackArtistText = (TextView) infoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (trackArtistText != null) {
                    trackArtistText.setText(trackArtist);
                    trackArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (trackArtistText != null) {
                    trackArtistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumDivider = infoView.findViewById(R.id.album_line);
            TextView trackAlbumText = (TextView) infoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (trackAlbumText != null) {
                    trackAlbumText.setText(trackAlbum);
                    trackAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (trackAlbumText != null) {
                    trackAlbumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearDivider = infoView.findViewById(R.id.year_line);
            TextView trackYearText = (TextView) infoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (trackYearText != null) {
                    trackYearText.setText(trackYear);
                    trackYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (trackYearText != null) {
                    trackYearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = infoView.findViewById(R.id.shoutcast_line);
            TextView trackShoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (trackShoutcastText != null) {
                    trackShoutcastText.setText(trackShoutcast);
                    trackShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (trackShoutcastText != null) {
                    trackShoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionDivider = infoView.findViewById(R.id.description_line);
            TextView trackDescriptionText = (TextView) infoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (trackDescriptionText != null) {
                    trackDescriptionText.setText(trackDescription);
                    trackDescriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out its text;
                    // scrolling before layout would be lost.
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (trackDescriptionText != null) {
                    trackDescriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Getting metadata
            final AudioItem item = pendingTrack;
            // pendingTrack is null when no fetch is waiting, for example when a restored progress
            // dialog outlived its request; the dialog is then dismissed through a posted
            // removeDialog.
            if (item != null) {
                // A live stream gets an HTML lookup unless its URL is the last one whose lookup came
                // back empty (lastBadHtml); an empty result records the URL, so the next request for
                // it skips straight to an empty result.
                if (item.source.isLiveStream()) {
                    if (isNewSource(item.url)) {
                        pendingTrack = item;

                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(new MetadataTask.MetadataFinishListener() {
                            @Override
                            public void onFinish(AudioItem finished, LoadResult result) {
                                // A null or empty result records this URL, so the next info
                                // request for the same stream skips the lookup.
                                if (result == null || result == LoadResult.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                        return;
                    }
                    // The stream's last lookup was empty, so the empty result is shown without
                    // fetching again.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingTrack = item;
                MetadataTask.MetadataFinishListener callback = new MetadataTask.MetadataFinishListener() {
                    @Override
                    public void onFinish(AudioItem finished, LoadResult result) {
                        showTrackInfo(item, result);
                    }
                };

                // Asset tracks are read from the APK. Example: url "track1.mp3" with the default
                // folder opens "Audio452642/playlist_879217_763603_452642/track1.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;

                    try {
                        String assetName = item.url;
                        // Until the playlist is loaded again after a rotation restores this
                        // dialog, the assets are in the screen's folder
                        String folder = playlist != null ? playlist.folder : ASSET_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote, non-live tracks are handed to ImageMetadataTask with their URL.
                ImageMetadataTask remoteTask = new ImageMetadataTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the share text. The title gets a parenthesised list of whichever of album, artist and
     * year are present, and web links add their URL. With no title the URL is used alone, and the
     * result is wrapped in the listening_to string. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String describeTrack(AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (track.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
                message = title;
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    message = track.url;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Views without an id are ignored. Play hands the screen's playlist and current index to the
     * service, and pause and stop send their actions. Prev and next drive the service when it is
     * on this playlist; otherwise they move the playlist's own index and redraw, and with no
     * playlist they show an error. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view == null || (id = view.getId()) == 0) {
            return;
        }
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Falls back to index 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev763603.app879217.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            // When the service is on another playlist, only this screen's cursor moves, so the
            // highlighted row changes without affecting the player.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles from the stored mode rather than the playlist's own mode, matching what the
            // indicator shows.
            Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getStoredRepeatMode();
            // Each click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared checker for this activity and the "material" key.
        return navigation.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A textColor of -1 means derive the active color from the toolbar theme; any other value is
     * used as is. The inactive color is then derived from the active one through the same theme,
     * and both are applied to the transport controls, the times and the mode indicators.
     */
    private void applyToolbarColor(int textColor) {
        // If -1 is passed and no toolbar theme resolves, activeColor keeps its previous value.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getForegroundColor(themedContext);
            }
        } else {
            activeColor = textColor;
        }

        // Starts equal to the active color, so it stays that way when no toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevButtonImage = (ImageView) findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            shuffleIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background, and the bar keeps its color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores the track-info
     * and menu state, reads the auto-play extra, and then either builds the playlist at once or
     * leaves it to the playlist manager. It ends with volume stream, ad, display rotation and
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio452642_activity_title);

        // Inflated with NO_ID, the new layout keeps whatever id its own XML gives it instead of
        // taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assumed non-null from here on by every method that reaches the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched while still unset.
        if (labelIndex == -1) {
            labelIndex = AppInfo.getDefault(this);
        }

        // True when the info dialog was open or a fetch was pending. In that case the playlist
        // load below passes a zero age limit.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending fetch also counts as restoring, because preparing dialog 3 restarts it.
            restoringTrackInfo |= pendingTrack != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the playlist manager is idle, an expandable playlist is loaded from its saved file
        // through the manager, and any other playlist is built at once from resource arrays and
        // shown. If the manager is busy, for example after a rotation, the playlist arrives later
        // through PlaylistManagerReceiver.
        if (!Audio452642_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452642_track_types, R.array.Audio452642_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // The age limit passed is the nonzero value only when no track info is shown or
                // being restored; otherwise 0 is passed.
                long maxAgeMS = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = ASSET_FOLDER;
                Playlist.PlaylistExpander resourceBuilder = builder.setTracks(this, R.array.Audio452642_track_files,
                        R.array.Audio452642_track_titles,
                        R.array.Audio452642_track_descriptions,
                        R.array.Audio452642_track_types);
                // The built playlist gets the stored modes, so a fresh screen starts with the last
                // chosen shuffle and repeat.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getStoredShuffleMode();
                resourceBuilder.repeatMode = getStoredRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after rotation they come from the saved
                // state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio452642_track_types, R.array.Audio452642_track_files);
            }
            // A running expansion restarts the refresh animation, or defers it until the menu
            // exists.
            if (Audio452642_PlaylistManager.isExpanding(this)) {
                startRefreshIfNeeded();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes the active color come from the toolbar theme until the swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and forgetting the service here keeps late callbacks from reaching
        // a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private SharedPreferences getPrefs() {
        // A separate preference file shared by every instance of this screen, holding only the two
        // modes.
        return getSharedPreferences(PLAYLIST_PREFS_KEY, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Missing values default to SEQUENTIAL, and valueOf throws if the stored name matches no
        // mode. The fallback chain below runs only when getPrefs returns null.
        Playlist.ShuffleMode storedMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (storedMode == null) {
            if (playlist != null) {
                storedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                storedMode = audioService.getShuffleMode();
            } else {
                storedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return storedMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Missing values default to OFF, with the same valueOf behaviour and fallback as the
        // shuffle mode.
        Playlist.RepeatMode storedMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (storedMode == null) {
            if (playlist != null) {
                storedMode = playlist.repeatMode;
            } else if (audioService != null) {
                storedMode = audioService.getRepeatMode();
            } else {
                storedMode = Playlist.RepeatMode.OFF;
            }
        }
        return storedMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. refreshAdapter scrolls back to the stored row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static slot before the service starts, so the
     * SAVE action finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.action.SAVE", null,
                this, Audio452642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452642_playlist.json");
        Audio452642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver handles either.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.action.LOAD", null,
                this, Audio452642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452642_playlist.json");
        intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * 50 is the code used by requestWriteSettings. With the grant now present, the saved request
     * goes through requestSetTone, which still checks storage permission; without it the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetTone(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll row on every pause lets refreshAdapter restore it when the list is
        // shown again.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned as an always-visible action when showShareAction is set. The refresh item is
     * kept only when needRefresh is set, and an animation asked for earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!needRefresh) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIfNeeded();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items handled here set ok; any item left unhandled goes to the base class. The shuffle items
     * leave ok false, so the base class sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // An initialized service supplies the now-playing text, plus the URL for web
                // links; otherwise the playlist's current track is described, and the app label is
                // the last fallback.
                if (audioService != null && audioService.isInitialized()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));
                }

                Intent prompt = new Intent(Intent.ACTION_SEND);
                prompt.setType("text/plain");
                prompt.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(prompt);
                ok = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                ok = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls only when this playlist is the one playing, the service is not stopped
                // and there is a current index; otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                ok = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ok = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
            }
        }

        if (!ok) {
            if (super.onOptionsItemSelected(item)) {
                ok = true;
            } else {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens. A repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the tone types used by requestSetTone. A grant sets the tone for the saved
     * position, and a denial does nothing. The pending request is cleared after any result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only for manager-backed playlists: an EXPANDED status reruns the expansion, and a SAVED
     * status reloads the playlist from its file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio452642_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the track is not a live stream, and that a ringtone has telephony; each
     * failure shows a toast and stops. Then SetRingtoneService gets the item, the playlist folder
     * and the tone type.
     */
    private void setTone(int position, final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position is treated like a missing item.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Each entry's item id is the row position and its group id is the action. An invalid position
     * adds nothing, so the menu stays empty.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setTone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The row position comes from the item id, and -1 goes to the base class. The group picks the
     * action. Tone actions first need write-settings access and then storage permission. Most
     * branches return at once, while download-and-play and play/resume break out to the shared
     * ending.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        Intent intent;

        // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrack.
        if (type == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (type) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Tone type 1 is later mapped to RingtoneManager.TYPE_RINGTONE by
                        // requestSetTone or onRequestPermissionsResult.
                        requestSetTone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            }
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetTone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            }
            // Shares the described track as plain text; a missing item or playlist shows a toast
            // instead of opening the chooser.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Builds a PLAY intent for AudioService carrying the row index, playlist id, manager
            // prefix, title, and a PendingIntent that reloads the saved playlist. It wraps that in
            // an immutable PendingIntent to start playback once the download finishes, then hands
            // it to the bound cache service or sends a DOWNLOAD action to AudioCacheService.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets its own request code from PendingIdGenerator. Intent
                // matching ignores extras, so a shared code could return an earlier PendingIntent
                // still carrying another track's extras.
                int requestCode = PendingIdGenerator.next();
                Playlist currentPlaylist = playlist;
                String trackTitle = audioItem.title;

                // Autoplay intent handed to the cache service once the download is done
                intent = new Intent("com.mivorio.dev763603.app879217.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev763603.app879217.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_MANAGER_PREFIX", Audio452642_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    intent.putExtra("com.mivorio.dev763603.app879217.extra.TITLE", trackTitle);
                }

                Intent loadIntent = Audio452642_PlaylistManager.createLoadIntent(this, "Audio452642_playlist.json");
                intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Without a bound cache service the download goes through an explicit intent to
                // AudioCacheService.
                if (cacheService != null) {
                    cacheService.download(audioItem.url, false, true, pendingIntent);
                } else {
                    intent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as an intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.downloadDefault(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(position);
                break;
            }
            // Pause and stop apply only when the row is the current track of the service's
            // playlist and that playlist is this screen's.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startOffset = 0;
                    audioService.setRestartRequested(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startOffset = 0;
                    audioService.setRestartRequested(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Clears the saved progress of the row. When the row is the track now playing, the
            // player also seeks to 0. The list is redrawn only if something was reset.
            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setRestartRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file of the row, directly through the bound cache service or
            // through a DELETE intent.
            case MENU_GROUP_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch: download-and-play, and play or
        // resume.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds an empty base playlist carrying this screen's folder and stored modes and parks it in
     * the manager's static slot. It then asks the manager to expand it from the four resource
     * arrays and save it to the playlist file afterwards. The result arrives as PLAYLIST_EXPANDED,
     * and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent prefetchIntent = new Intent("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio452642_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = ASSET_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getStoredShuffleMode();
        builder.repeatMode = getStoredRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set before startService so the EXPAND action finds the base playlist.
        Audio452642_PlaylistManager.setCurrentPlaylist(builder.build());

        prefetchIntent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452642_track_files);
        prefetchIntent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452642_track_titles);
        prefetchIntent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452642_track_descriptions);
        prefetchIntent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452642_track_types);
        prefetchIntent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452642_playlist.json");
        prefetchIntent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(prefetchIntent);

        startRefreshIfNeeded();
    }

    /**
     * Creates or updates the adapter, restores the saved scroll row, and may start a deferred
     * auto-play. Auto-play runs only when the service is stopped, or paused on another playlist,
     * so playback that is already running is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context and as click and context listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452642));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Restores the row stored by savePosition, or row 0 if none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another playlist. The
            // request is consumed even when it does not run.
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playTrack = audioService.isStopped()
                        || (audioService.isPaused() && !isAudioServicePlaylist);
                if (playTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playTrack = audioService.isStopped()
                        || (audioService.isPaused() && !isAudioServicePlaylist);
                if (playTrack) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Expands the refresh item's action view, which shows the progress animation. If the menu has
     * not been built yet, it records the request so onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshIfNeeded() {
        boolean cannotSetAnimation = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            cannotSetAnimation = false;
        }
        startProgressWhenReady = cannotSetAnimation;
    }

    /**
     * Also clears any deferred start, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog's content and scroll, the pending fetch, the last empty stream
     * URL, the refresh and expandable flags and the status text, under the keys onCreate reads
     * back. The scroll position is read live from the dialog's scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452642_activity_title);
    }

    /**
     * Reads the player mode, binds AudioService with a START intent unless a binding is already in
     * place or under way, binds the cache service, registers the three local receivers, and draws
     * the controls. They show the no-track state until onServiceConnected fills them in.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev763603.app879217.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Receivers are registered only when not already held, and onStop unregisters and clears
        // them, so each start/stop pair registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763603.app879217.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763603.app879217.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763603.app879217.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763603.app879217.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app879217.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves a manager-backed playlist unless a save is already running. It then cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops cached views so the next start
     * finds them again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio452642_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updateControls and setTrackTitle look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763603.app879217.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED installs the loaded playlist with the stored
     * modes, syncs it with the service, refreshes the list and indicators, saves it and redraws
     * the controls. NOT_LOADED starts an expansion instead. EXPANDED installs the expanded
     * playlist in the same way without saving, then stops the refresh animation. An ERROR
     * reporting ERROR_EXPANDING also stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service is updated
                // unless it is missing or holds a different playlist.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

                Playlist newPlaylist = Audio452642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, so syncPlaylistWithService compares the
                    // service's playlist with the new one.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The merged result is saved at once, so a later load starts from it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt by expanding it from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

                Playlist expanded = Audio452642_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763603.app879217.Audio452642.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status string names no PlaylistStatus.
                String statusValue = intent.getStringExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the player's position into a new playlist before handing it to the service. The
     * service's playlist is compared with the playlist field, which both callers have already set
     * to newPlaylist. If the service's playlist differs from that but isSameAs newPlaylist, the
     * playing index is reused when it still points to the playing item; otherwise the item is
     * looked up by identity, then by URI. Example: the service is at index 4 playing X, but X now
     * sits at row 6, so the new playlist's current index becomes 6.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.beginUpdate();
            if (!currentPlaylist.matches(this.playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    // A playlist that is truly different leaves the service untouched.
                    return;
                }

                int playingIndex = currentPlaylist.getCurrentIndex();
                // An index of -1, or one whose item is no longer the item being played, triggers
                // the lookup by item.
                if (playingIndex == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        playingIndex = newPlaylist.indexOf(currentItem);
                        if (playingIndex == -1) {
                            playingIndex = newPlaylist.indexOfUri(currentItem.url);
                        }
                    } else {
                        playingIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(playingIndex)) {
                    newPlaylist.setCurrentIndex(playingIndex);
                }
            }
            // The player's state is copied onto the new playlist whenever the service holds a
            // playlist, even when no index was moved.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no playlist, or after the merge above.
        audioService.setPlaylist(newPlaylist);
        audioService.startOffset = 0;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the screen's layout when the base activity asks for it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist. State
     * changes set the title, buttons, blink and seek bar, then redraw the list. Position changes
     * move the bar and the time. Now-playing text changes update the title. Errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev763603.app879217.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetPosition();
                        updatePlayControls(false);
                        stopBlink();
                        // A stop clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763603.app879217.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763603.app879217.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev763603.app879217.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; once the player has stopped, a real title gives
                // way to a blank line instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev763603.app879217.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev763603.app879217.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Moves the playlist's current index first, so the list highlights the row even when playback
     * cannot start. It then reads the item from the adapter, and with no item or no service it
     * stops there. Otherwise it hands the playlist to the service and sends a PLAY intent with the
     * row index. Finally it binds if not yet bound, or refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startOffset = 0;
        audioService.setRestartRequested(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev763603.app879217.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing the cached title view makes updateControls replace the title with the service's
        // text for the new track.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            // Reuses the PLAY intent for binding; when the connection arrives, onServiceConnected
            // redraws the controls.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }
}
