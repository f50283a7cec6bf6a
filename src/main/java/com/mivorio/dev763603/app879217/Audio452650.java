/*
 * Runs a playlist screen: a RecyclerView of tracks plus a control bar, with playback handed to a
 * bound AudioService and downloads and cache state handed to a bound AudioCacheService. onStart
 * binds both services and registers the local broadcast receivers, and onStop saves, cancels the
 * cache sync, unbinds and unregisters, so the audioService, audioCacheService and playlist fields
 * are shared by every handler that runs between those two calls. The playlist is either built at
 * once from resource arrays or requested from Audio452650_PlaylistManager. That manager's loaded
 * and expanded broadcasts replace the list, attach it to the player and refresh the rows.
 * CacheSyncTask reconciles each row's cache entry with the files and the player state in the
 * background. Track info flows from progress dialog 3 through a metadata task into the fields that
 * dialog 2 shows.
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
import android.content.res.Resources;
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

public class Audio452650 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean defaultFlag = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the key "material" to decide whether the toolbar's parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** The asset folder of the screen's tracks, given to every playlist it builds. */
    private static final String ASSET_FOLDER = "Audio452650/playlist_879217_763603_452650";

    /**
     * Builds the event name from a fixed word, giving "audio_event"; it is called after each play
     * action, next to getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Toolbar
    private int toolbarColor;

    // Theme colors
    int fallbackLabelRes = -1;
    /**
     * Initial tints for the control bar. applyThemeColors overwrites activeColor from a given
     * footer color or from the toolbar theme attribute when it resolves, and derives inactiveColor
     * from activeColor, so these literals show only when neither source is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

	/**
	 * Kept as a field so savePlaylistState can read the first visible row, and refreshList and the
	 * go-to-current-track item can scroll.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It is replaced when the playlist manager reports a loaded or
     * expanded list. When the player already holds the same tracks, it is replaced by the
     * service's own object instead, so the UI and the player can end up sharing one instance.
     */
    private Playlist playlist;
	/**
	 * Set only when the menu keeps its refresh item; showProgress expands it into its action view
	 * and hideProgress collapses it. It stays null when needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog reads it to fill the sections, and
     * onSaveInstanceState reads it to capture the scroll position.
     */
    private View trackInfoView;

    // Player UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * The last text given to setTrackTitleText, stored even when the view is missing. Instance
     * state carries it across recreation, and updatePlayerUi uses it to tell whether the title
     * still shows the no_track string.
     */
    private String statusText;

	// Runtime settings
	private int displayRotation = -1;
	/**
	 * Requests playback from the first track once both the playlist and the service are ready.
	 * onCreate sets it false, and the service connection or refreshList clears it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the "AutoPlayTrack" launch extra, with -1 meaning none. It wins over
	 * autoPlayPending, and the service connection or refreshList resets it to -1, so the track is
	 * started at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. It is set for playlists the manager
	 * loads and carried in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays describe a list that the playlist manager must expand rather than
	 * one built directly; onRestart and onStop talk to the manager only for such lists.
	 */
	private boolean playlistExpandable;
    /**
     * Records that the refresh spinner should be running. showProgress clears it once the menu
     * item exists. While the item is missing the flag stays true, so onCreateOptionsMenu can start
     * the spinner when the menu is built, including after recreation from instance state.
     */
    private boolean progressShowing;
    /**
     * Visibility that the next blink tick applies to the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

	/**
	 * True while dialog 2 is on screen. Its OK button or a cancel clears it, and it is saved so a
	 * recreated screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text. onSaveInstanceState captures it, onPrepareDialog
	 * reapplies it after layout, and showTrackInfo resets it to 0 for a fresh result.
	 */
	int trackInfoScrollY;
    /**
     * The title and the section texts below it are filled by fillTrackInfo and saved in instance
     * state. For the sections, an empty or null value hides the heading, divider and text; an
     * empty title shows a fallback string instead.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; onPrepareDialog starts
     * the fetch from it. It is saved in instance state so the fetch can be started again after
     * recreation, and it is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * the same stream is not fetched again. It is declared volatile, so a write from the metadata
     * finish listener is seen by other threads at once.
     */
    volatile String lastBadHtml;

    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioCacheControl cacheConnectionBinding;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * A sound request waiting on a permission. The group is 1 for ringtone, 2 for notification
     * sound and 3 for alarm, and the item is the playlist position. A -1 in either field means
     * nothing is pending, and the group doubles as the request code for the storage permission.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainedInstance;

    /**
     * These switches decide which context menu entries are added and whether their handlers act.
     * shareActionEnabled decides instead whether the share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread. It moves dialog
     * work out of metadata callbacks and out of onPrepareDialog.
     */
    private final Handler mainHandler = new Handler();

    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection and cleared in onStop; every caller in this class tests the
     * audioCacheService reference rather than this flag.
     */
    private boolean cacheServiceBound;

	private AudioService audioService;
	/**
	 * serviceBound turns true once playerServiceConnection has connected. serviceBinding marks a
	 * bind that was requested but has not connected yet, so onStart does not bind twice and onStop
	 * also unbinds a bind that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Local broadcast manager that onStart and onStop use to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection for AudioCacheService. On connect it keeps the service instance, selects the
     * cache file names, then tries startCacheSync, which only runs once the playlist and the
     * player service are present as well.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Set the cache file name
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Load the cache if it's not already loaded
            audioCacheService.loadIfAbsent("Audio452650_cache.dat");
            // Whichever of the two connections arrives last actually starts the sync, because
            // startCacheSync needs playlist, audioService and audioCacheService all set.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service goes away unexpectedly, not when unbindService is called, so
            // onStop does its own reset.
            cacheServiceBound = false;
            cacheConnectionBinding = null;
        }
    };

    /**
     * Connection for AudioService. On connect it keeps the service, refreshes the controls and
     * reconciles the two playlists. The screen adopts the service's list object when both hold the
     * same tracks, or gives its own list to a service that has none. Then any pending autoplay
     * runs, the indicators are redrawn from the stored modes, and the cache sync is attempted.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI now that service is connected
            updatePlayerUi();

            // A paused player on this playlist makes the time label blink, matching what the
            // Paused broadcast does while the screen is live.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Sync service and UI playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts the same as none, so the screen's list is given to
                // the service in that case too.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopted only when both lists hold the same tracks; a service busy with
                    // another playlist keeps it, and the screen keeps its own list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // This is the playlist the service is already playing,
                        // take over the one in use by the service
                        playlist = servicePlaylist;
                        // Clears the service's start offset and restart request, as playTrack also
                        // does before starting playback.
                        audioService.startOffset = 0;
                        audioService.setRestartRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted object so the rows read their
                            // current track and state from the list the player is using.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is empty, attach current playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setRestartRequested(false);
                }

                // An explicit track wins over autoPlayPending. Example: launched with
                // AutoPlayTrack 3, the connection plays index 3 and resets the field to -1, so a
                // later reconnect does not start it again. Both need a playlist; without one,
                // refreshList handles them once the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn here so the shuffle and repeat icons match the stored modes once the player
            // is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Toggles the current-time label each time BlinkHelper fires, so a paused track's time
     * flashes. stopBlinking ends this and forces the label visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Blink the time display
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the player's position, then reposts itself one second
     * later while the player is playing. It stops on its own when playback stops, when
     * audioService is null, or when onStop has dropped the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A value of -1 means the player has no position, and the label then shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
					if (audioService.isPlaying()) {
						// Schedule another update in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
                }
            }
        }
    };

//---------------------------------------------------------------------------//
//----------------- Private methods, interface implementations --------------//
//---------------------------------------------------------------------------//

    private void setAsSound(int trackPosition, int type) {
        // Sets the given track as ringtone, notification or alarm sound by starting
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
        // failure is reported as a long toast instead. Mounted external storage is checked before
        // anything else.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the media file info
                AudioItem mediaFileInfo = null;
                // An out-of-range position leaves mediaFileInfo null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackPosition)) {
                    mediaFileInfo = playlist.getItem(trackPosition);
                }
                if (mediaFileInfo != null) {
                    // A live stream cannot be used as a sound. A ringtone is refused only on devices
                    // without telephony; notification and alarm sounds are allowed everywhere.
                    if (mediaFileInfo.source.isLiveStream()) {
                        Toast.makeText(Audio452650.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Start the service to set the ringtone
                        Intent launchRingtoneService = new Intent(this, SetRingtoneService.class);
                        // The extra keys carry the full package-qualified prefix, so the service
                        // has to read exactly the same strings.
                        launchRingtoneService.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_ITEM", mediaFileInfo);
                        launchRingtoneService.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        launchRingtoneService.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_TYPE", type);
                        // The receiver registered in onStart listens for this service's
                        // RINGTONE_SET and ERROR actions.
                        startService(launchRingtoneService);
                    } else {
                        // Reached only for TYPE_RINGTONE on a device whose phone type is
                        // PHONE_TYPE_NONE.
                        Toast.makeText(Audio452650.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio452650.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio452650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio452650.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a row's context menu. Each entry puts its action in the group id and the row position
     * in the item id, and onContextItemSelected reads both back: 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An invalid position adds nothing.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Context menu for playlist items
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item; other rows still get a
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a telephony device, the same test
            // setAsSound applies.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
	public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

//---------------------------------------------------------------------------//
//-------------------------- MivorioActivity overrides ----------------------//
//---------------------------------------------------------------------------//

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title reported to analytics; the same string resource becomes the toolbar title in
		// onCreate.
		return getString(R.string.Audio452650_activity_title); // For Analytics
	}

	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Audio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The possible parent activities come from the activity_000_classes string array rather
        // than from code.
        return res.getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared parentChecker with this activity and the key "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
       return true;
	}

    /**
     * Request 50 is the write-settings screen started by requestWriteSettingsPermission. If access
     * was granted, the sound request parked before leaving continues with the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        requestStoragePermissionForSound(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        // The superclass still sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop are sent as intents
     * carrying the service's own action strings. Previous and next go to the service only while it
     * plays this playlist, and otherwise just move the local selection. Shuffle and repeat step
     * the stored mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play button clicked
                if (audioService != null) {
                    // The service is given this screen's list before each play, so pressing play
                    // switches the player to this playlist. Example: with current index 4 the
                    // intent asks for track 4; with no playlist it asks for 0.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev763603.app879217.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play intent from this screen.
                    playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause button clicked
                if (audioService != null) {
					// This sends a signal to the service to pause playback
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
            } else if (id == R.id.stop) {
                // Stop button clicked
                if (audioService != null) {
					// This sends a signal to the service to stop playback
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // Previous button clicked
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    // Not playing this playlist, just move the selection to the previous track
                    if (playlist != null) {
                        // Without this playlist in the player, only the highlighted row moves, and
                        // nothing starts until play is pressed.
                        playlist.previous();
        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio452650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next button clicked
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
        				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio452650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle button clicked
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles: SEQUENTIAL becomes SHUFFLE and every other mode becomes SEQUENTIAL,
                    // and the matching message is shown as a toast.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat button clicked
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step also stores the
                // mode and shows a toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a chosen context menu item on its group id, with the item id as the playlist
     * position. Sound items first make sure write-settings and storage access are granted; the
     * other groups act on the row's item. Cases that break reach the return true after the switch,
     * so any listed group consumes the selection even when it did nothing. Only unlisted groups,
     * or a -1 id, reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position set in onItemContextMenu, and -1 marks an
        // item with no position.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // Sound entries need write-settings access first. When it is missing, the
                        // request is parked in the pending fields and the settings screen is
                        // offered; onActivityResult then continues with the storage permission
                        // step.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);

                            if (item2 != null) {
                                // The text is the row's now-playing line; the line built from the
                                // app label is used only if that comes back empty.
                                String text = getNowPlayingText(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackLabelRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio452650.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio452650.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.source.isLiveStream();
                            // The item is parked in a field because dialog 3 is prepared later, by
                            // onPrepareDialog, which reads it to start the fetch.
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        // Live streams and items that cannot be downloaded are skipped, and the
                        // group then ends in the shared return true.
                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            PendingIntent launchIntent = null;
                            // Each PendingIntent gets a fresh request code. Two PendingIntents
                            // with the same code and intents that differ only in extras resolve to
                            // the same PendingIntent, so the fresh codes keep them apart.
                            int requestCode = PendingIdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = item2.title;

                            // Build the intent to launch when the file has finished downloading
                            Intent serviceIntent = new Intent("com.mivorio.dev763603.app879217.audio.action.PLAY", null, this, AudioService.class);

                            // The player intent built here fires only after the download finishes;
                            // it names this row as the track index and uses player type 0.
                            serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);

                            // Save the id of the playlist so it can be loaded if needed
                            if (currentPlaylist != null) {
                                // The playlist id, the manager prefix and a load PendingIntent
                                // travel with the intent, so the receiving service has what it
                                // needs to load this screen's saved playlist file.
                                serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // Save the prefix used by the playlist manager for our playlist
                            serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_MANAGER_PREFIX", Audio452650_PlaylistManager.getPrefix());

                            // Include track title
                            if (title != null && !title.isEmpty()) {
                                // The title extra is left out for a null or empty title.
                                serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.TITLE", title);
                            }

                            // Create pending intent for an Intent to load the playlist,
                            // and put this in the player intent
                            Intent loadPlaylistIntent = Audio452650_PlaylistManager.createLoadIntent(this, "Audio452650_playlist.json");
                            // FLAG_IMMUTABLE stops the holder from filling in the wrapped intent.
                            // The load intent names the same JSON file that loadPlaylist and
                            // savePlaylist use.
                            PendingIntent loadPlaylistPendIntent = PendingIntent
                                    .getService(this, PendingIdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                            serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendIntent);

                            launchIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (launchIntent != null) {
                                // A bound cache service takes the call directly. Otherwise the
                                // same request is sent as a DOWNLOAD intent with AUTOPLAY true,
                                // and startService creates the cache service if it is not running.
                                if (audioCacheService != null) {
                                    // The cache service is already available, call download directly
                                    audioCacheService.download(item2.url, false, true, launchIntent);
                                } else {
                                    // Start download in background and play as soon as it's done
                                    Intent downloadIntent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", item2.url);
                                    downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT", launchIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio452650.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Downloads without playback, again only for downloadable non-live items, through
                // downloadDefault or a DOWNLOAD intent with AUTOPLAY false.
                case PlaylistAdapter.GROUP_DOWNLOAD:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The cache service is already available, call download directly
                                audioCacheService.downloadDefault(item2.url);
                                return true;
                            } else {
                                // Launch the cache service to start the download
                                Intent serviceIntent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", item2.url);
                                serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                            return true;
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which hands this playlist to the
                // service and starts the row.
                case PlaylistAdapter.GROUP_PLAY:
                case PlaylistAdapter.GROUP_RESUME:
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only on the row the player is on, and only while the player
                // holds this playlist; on any other row the selection is consumed without effect.
                case PlaylistAdapter.GROUP_PAUSE:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setRestartRequested(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
                        return true;
                    }
                    break;
                case PlaylistAdapter.GROUP_STOP:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setRestartRequested(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                    break;
                // Clears a row's saved playback position. For the row the player is on in this
                // playlist, the player also seeks to 0. For other rows only the cache service's
                // stored progress is reset, which needs the service bound. When something changed,
                // the rows are redrawn.
                case PlaylistAdapter.GROUP_RESTART:
                    // Reset the saved playback position
                    if (audioService != null && playlist != null) {
                        boolean needSyncItem = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startOffset = 0;
                            audioService.setRestartRequested(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            needSyncItem = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                needSyncItem = true;
                            }
                        }

                        if (needSyncItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_DELETE_CACHED:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deletion goes to the bound service directly, or as a DELETE intent
                            // that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item2.url);
                                return true;
                            } else {
                                // Launch the cache service to delete the cached file
                                Intent serviceIntent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", item2.url);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        // A -1 item id carries no position, so the item is left to the superclass.
        return super.onContextItemSelected(item);
	}

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed,
     *         true to consume it here.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu handler. Items that set handled return true without reaching the
        // superclass. The two shuffle items do not set it, so after changing the mode they still
        // go to super.onOptionsItemSelected and return its answer.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // Repeat mode "all" menu item clicked
                if (playlist != null) {
                    // A null message means no toast when the mode is picked from the menu.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat mode "off" menu item clicked
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat mode "single" menu item clicked
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Refresh saves the list position and current track, then asks the playlist manager to
            // expand the list again from the resource arrays; the spinner runs until the expanded
            // broadcast arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls only when the player holds this playlist, is not stopped and has a
                // current track; otherwise a toast says there is none.
                if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio452650.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The share text comes from the live player when it is initialized, else from the
            // playlist's current item, else from the app label. Example: with now-playing text
            // "Song" on a web-link item, the text is the listening_to string filled with "Song",
            // followed by a space and the item URL.
            case R.id.share:
                // Share menu item
                String text = "";
                if (audioService != null && audioService.isInitialized()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track string is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + item2.url;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    // AppInfo.getLabel receives fallbackLabelRes, which onCreate reads once.
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackLabelRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                // Stop menu item clicked
                if (audioService != null) {
                    // This sends a signal to the service to stop playback
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Stores the first fully visible row, the player state and the current track every time the
     * screen is paused, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. Dialog 2 gets the stored track info.
     * Dialog 3, the progress dialog, starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view has been inflated;
                // otherwise the dialog is left as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title falls back to the track_has_no_title string, so
                        // the title row is never hidden.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description all follow one pattern. A
                    // non-empty value shows its heading, divider line and text. An empty or null
                    // value hides all three with GONE, so no blank space remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Example: a saved offset of 240 returns the description to the
                            // same place after a rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            // Chooses the metadata source for the parked item: stream metadata for live streams,
            // AssetInfoTask on an asset file descriptor, and ImageMetadataTask on other URLs. Each
            // path either starts a task whose listener calls showTrackInfo, calls showTrackInfo
            // directly, or removes dialog 3.
            case 3:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A stream whose metadata came back empty last time is not fetched again;
                        // its dialog opens straight away with the title only.
                        if (isNewHtml(item.url)) {
                            // Remember the item while the task runs
                            pendingTrackInfoItem = item;
                            MetadataTask.MetadataFinishListener finishListener = new MetadataTask.MetadataFinishListener() {
                                public void onFinish(AudioItem item1, LoadResult result) {
                                    // Remember a stream without metadata so it is not fetched again
                                    if (result == null || result == LoadResult.empty()) {
                                        // Only null, or the object LoadResult.empty() returns,
                                        // counts as no metadata, by identity. The URL is then
                                        // remembered so isNewHtml rejects it next time, and any
                                        // other result clears it.
                                        lastBadHtml = item.url;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            HtmlMetadataTask task = new HtmlMetadataTask(finishListener);
                            trackInfoTask = task;
                            // Execute the task on a background thread
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        // Remember the item while the task runs
                        pendingTrackInfoItem = item;

                        MetadataTask.MetadataFinishListener finishListener = new MetadataTask.MetadataFinishListener() {
                            public void onFinish(AudioItem item1, LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Assets are opened by a path relative to the playlist folder. Example:
                        // folder "Audio452650/playlist_879217_763603_452650" and url "track.mp3"
                        // give that folder, a slash, then "track.mp3". An empty or null folder
                        // uses the url as it is.
                        if (item.isAsset()) {
                            String mediaFileWithFolder;

                            AssetInfoTask task = new AssetInfoTask(finishListener);
                            trackInfoTask = task;

                            try {
                                // Build the full path to the media file in the assets
                                String mediaFile = item.url;
                                // The playlist is loaded again after a rotation restores this
                                // dialog; until then its assets are in the screen's folder.
                                String mediaFolder = playlist != null ? playlist.folder : ASSET_FOLDER;
                                if (mediaFolder != null && !"".equals(mediaFolder)) {
                                    mediaFileWithFolder = mediaFolder + "/" + mediaFile;
                                } else {
                                    mediaFileWithFolder = mediaFile;
                                }
                                // Execute the task on a background thread
                                task.execute(getAssets().openFd(mediaFileWithFolder));
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and closes
                                // the progress dialog; no info dialog is shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // Unable to read the track info, close the progress dialog
                                if (mainHandler != null) {
                                    // Posted rather than called directly, so removeDialog runs
                                    // after onPrepareDialog has returned.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            ImageMetadataTask task = new ImageMetadataTask(finishListener);
                            trackInfoTask = task;
                            // Execute the task on a background thread
                            task.execute(item.url);
                        }
                    }
                } else {
                    // Without a parked item there is nothing to fetch, so the progress dialog is
                    // closed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens, so the check marks follow changes made from the control bar.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, keep the off entry checked.
                int repeatItemMenu = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemMenu = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemMenu = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectItem = subMenu.findItem(repeatItemMenu);
                if (selectItem != null) {
                    selectItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending group from requestStoragePermissionForSound: 1 ringtone,
        // 2 notification, 3 alarm. A grant continues with the parked position; a denial does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the ringtone
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the notification sound
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, set the alarm sound
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is dropped after any result, granted or not, including codes handed
        // to the superclass.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only lists managed by the playlist manager are checked when the screen comes back. If
        // the manager's status is EXPANDED the list is expanded again. A SAVED list is loaded with
        // a maximum age of 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio452650_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load if older than a day
                loadPlaylist(86400000L);
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Nothing to do here, state was already restored in onCreate
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity will be recreated after a configuration change
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the dialog state, the pending fetch, the title text, and the progress and refresh
        // flags. onCreate reads back the same keys, so a key renamed here must be renamed there
        // too.
        super.onSaveInstanceState(bundle);

        // Present only during a fetch; onCreate treats its presence as restoring track info.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // onCreate reads the same "LastBad7Html" key back.
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view now so that onPrepareDialog can scroll back to the same
                // offset.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // progressShowing is saved under "StartProgressWhenActionReady"; true means the spinner
        // was still waiting for the refresh item.
        bundle.putBoolean("StartProgressWhenActionReady", progressShowing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers once, and redraws the controls.
     * onStop undoes each of these steps, so the two methods must stay paired.
     */
    @Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind to player service
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart does not bind again before the connection
            // arrives; the connection callback then sets serviceBound.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 are carried in the bind intent.
            Intent intent = new Intent("com.mivorio.dev763603.app879217.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matched by the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null. onStop unregisters and nulls the
        // fields, so a receiver is never registered twice.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763603.app879217.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist updates from the playlist manager
        if (playlistManagerReceiver == null) {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts
            // for this screen's list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updatePlayerUi();
	}

	/**
	 * Saves an expandable list, stops the cache sync, unbinds both services, unregisters the
	 * receivers and drops two cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Audio452650_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is itself saving or expanding; otherwise the current list
            // object is handed to it and written to the JSON file.
            savePlaylist();
        }

        // Cancelled before unbinding, because the task reads audioService and audioCacheService
        // from the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound || serviceBinding) {
            // A bind still pending is unbound too. The connection object must be the one passed to
            // bindService.
            unbindService(playerServiceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next lookup find them again, and a null seekBar makes
        // progressUpdater stop rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh menu item is stopped
        hideProgress();
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int footerColor) {
        // A toolbar color of -1 leaves the control bar background unchanged. The footer color is
        // passed on to applyThemeColors, where -1 means the tint is derived from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControl != null) {
                musicControl.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(footerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Starts the refresh spinner by expanding the refresh item's action view. If the menu has not
	 * been built yet, progressShowing stays true and onCreateOptionsMenu calls this again once the
	 * item exists.
	 */
	private void showProgress() {
		progressShowing = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressShowing = false;
		}
	}

    /**
     * Tints the control bar. A footer color of -1 takes activeColor from the toolbar theme's
     * foreground color, and any other value is used as it is. inactiveColor is then derived from
     * activeColor through the theme, or equals it when the theme attribute does not resolve.
     * Playback buttons and time labels get the active color, and the shuffle and repeat icons
     * start inactive.
     */
    private void applyThemeColors(int footerColor) {
        // Button color based on toolbar theme
        if (footerColor == -1) {
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeIndex));
            }
        } else {
            activeColor = footerColor;
        }

        inactiveColor = activeColor;
        int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeIndex), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor,  PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor,  PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }

    }

    /**
     * The view is looked up on first use only; this class never clears currentTimeView afterwards.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the seek bar and time label to the start; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	private void hideProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressShowing = false;
	}

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Redraws the control bar from the player and does anything only if the seek bar exists. With
     * the player on this playlist it sets range, position, times, title and seek listener.
     * Otherwise it disables the bar, shows zeros and the no_track title, stops blinking and
     * refreshes the rows.
     */
    private void updatePlayerUi() {

        // Looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isInitialized()) {
                    // The range is the track duration, so progress values are positions in the
                    // same units getCurrentPosition returns.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is missing, unset or shows no_track, so
                    // text already set, such as an error from a broadcast, is kept. A null
                    // trackTitleView, as after playTrack or onStop, also forces the refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1) ? TimeFormat.format(totalTime) : "0:00");
                    // Starts the one-second progress loop, which keeps reposting itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        // Schedule an update in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // An uninitialized player only has its bar zeroed; the times and title are
                    // left as they were.
                    seekBar.setProgress(0);
                }

                // Set the seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar observableSeek, int progress, boolean fromUser) {
                        // Only user drags seek. The setProgress calls from the updater and from
                        // broadcasts also reach this listener, with fromUser false, and are
                        // ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek within the track if this playlist is the one being played
                                if (isPlayingThisPlaylist()) {
                                    // The label follows the drag in any case, but the player seeks
                                    // only if it still holds this playlist, which can change after
                                    // the listener was set.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar observableSeek) {
                        // No-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar observableSeek) {
                        // No-op
                    }
                });

                // audioService is non-null in this branch, as the test above requires.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Player not active for this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Show the play button
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // No track of this playlist is paused here, so blinking is stopped and the label
                // left visible.
                stopBlinking();
				// Refresh the adapter to update the track indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
        }
    }

	/**
	 * Asks the playlist manager to build the list from the resource arrays. The expander's folder,
	 * modes and owner class are handed to the manager through its static setCurrentPlaylist before
	 * the service is started. The EXPAND intent then names the arrays and the JSON file.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio452650_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = ASSET_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Hand the playlist settings to the playlist manager before launching it
        Audio452650_PlaylistManager.setCurrentPlaylist(expander.build());

        expand.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452650_track_files);
        expand.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452650_track_titles);
        expand.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452650_track_descriptions);
        expand.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452650_track_types);
        expand.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452650_playlist.json");
        // The expanded list is to be saved at once, so a later start can load it instead of
        // expanding it again.
        expand.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, calls
        // hideProgress.
        showProgress();
    }

	/**
	 * Asks the manager to load the saved JSON list. maxAge is in milliseconds: onCreate and
	 * onRestart pass 86400000 for one day, and onCreate passes 0 while restoring track info. A
	 * PLAYLIST_NOT_LOADED reply makes this screen expand the list instead.
	 */
	private void loadPlaylist(long maxAge) {
		// Create the intent we'll send to the service
        Intent load = new Intent("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.LOAD", null,
                this, Audio452650_PlaylistManager.class);
        load.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452650_playlist.json");
        load.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Send the intent to the Playlist Manager service
        startService(load);
	}

    /**
     * Parks the sound request and asks whether to open the system write-settings screen. OK opens
     * it with request code 50; Cancel, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev763603.app879217"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Second permission step for sounds. With storage access already granted, it sets the sound at
     * once and clears the pending fields; otherwise it asks, first explaining in a dialog when the
     * system says an explanation is due. The request code is the group, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
     */
    private void requestStoragePermissionForSound(final int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission if they agree
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio452650.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio452650.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Permission has already been granted
            switch (groupId) {
                // Maps the group to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
                // Any other group sets nothing.
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Shows an OK and Cancel dialog. One click listener serves both buttons and tells them apart
     * by its which argument, while dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener);

        // Create the dialog and display it
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shuffle on keeps the current icon and tints it active. Sequential, and any other mode,
     * restores the plain shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor,  PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * The pause button appears only when the caller says playing and the player holds this
	 * playlist; in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            // Show the "pause" button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Show the "play" button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list and restores
     * saved state. It then reads the autoplay extra and either asks the playlist manager for the
     * list or builds a static list at once. Restored track-info state changes the load age passed
     * to the manager from one day to 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Broadcast manager is used to receive messages from the services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title so the parent activity can be determined for the toolbar
        setToolbarTitle(R.string.Audio452650_activity_title);

        // The controls are inflated from a stub in place. An inflated id of View.NO_ID keeps the
        // inflated layout's own id, so later lookups for music_controls find the real LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need the listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not alter its own size; rows
        // are redrawn through notifyDataSetChanged throughout this class.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label resource as not yet read, so the lookup is done only once per
        // instance.
        if (fallbackLabelRes == -1) {
            fallbackLabelRes = AppInfo.getDefault(this);
        }

        // True when the saved state holds an open info dialog or a fetch in progress; the playlist
        // load below then passes a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The track info dialog, or a pending track info fetch, both mark the track info as
            // being restored. This changes how the playlist load age is chosen below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the fetch was still running when the state was saved.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when the dialog was not showing, since the key is written only in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // These flags are restored for onCreateOptionsMenu and onStop; playlistExpandable may
            // be recomputed just below.
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play one track when the app is launched from a notification
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track. refreshList or the service connection plays it once both the list
            // and the player are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist
        if (!Audio452650_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; whenever the manager is idle, this
            // value replaces the restored one.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452650_track_types, R.array.Audio452650_track_files);

            // Example: a fresh launch passes 86400000 ms, one day, while a recreation with the
            // info dialog open or a fetch pending passes 0.
            if (playlistExpandable) {
                // Ask the playlist manager to load the playlist
                needRefreshAction = true;

                // Reload when older than a day, unless restoring the track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A static list is built directly from the four resource arrays with the stored
                // shuffle and repeat modes, and shown at once through refreshList without the
                // manager.
                expander.folder = ASSET_FOLDER;
                Playlist.PlaylistExpander trackExpander = expander.setTracks(this, R.array.Audio452650_track_files, R.array.Audio452650_track_titles, R.array.Audio452650_track_descriptions, R.array.Audio452650_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // This updates the UI
                refreshList();
            }
        } else {
            // While the manager is busy loading or expanding, a fresh start still needs the flags
            // computed, but after recreation the restored values stand; the manager's broadcast
            // later delivers the list.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio452650_track_types, R.array.Audio452650_track_files);
            }

            // While it is expanding, the spinner is requested; it waits in progressShowing until
            // the menu exists.
            if (Audio452650_PlaylistManager.isExpanding(this)) {
                // The playlist manager is running
                showProgress();
            }
        }

        // Hardware volume keys control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is filled here, and again in onDelayedAdLoad.
        AdManager.loadAd(this, adLayout);

        // Keep track of the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation time is kept in displayRotation.
			displayRotation = display.getRotation();
		}

        // -1 means no footer color yet; onToolbarSwatchReady applies the swatch colors when they
        // arrive.
        applyThemeColors(-1);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		// Creates the two managed dialogs: 2 shows track info in an inflated view, and 3 is an
		// indeterminate progress dialog shown during the metadata fetch. Their contents are set in
		// onPrepareDialog.
		switch (id) {
            case 2:
                // Track Info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

                // Simply close the dialog on "OK"
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog either way clears the flag, so the dialog is not
                        // treated as open when state is saved.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            case 3:
                // Progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
                		// Cancelling stops the task and drops the parked item; removeDialog
                		// discards the dialog so the next showDialog(3) builds a new one.
                		if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
                			trackInfoTask = null;
                			pendingTrackInfoItem = null;

                			removeDialog(3);
                		}
                	}
                });

                return progressDialog;
		}

		return super.onCreateDialog(id);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the options menu, then applies the switches: the share item is either forced
		// into the action bar or removed, and the refresh item is kept only for lists the manager
		// loads. A spinner requested before the menu existed is started here.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Create the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
	protected void onDestroy() {
		// A running metadata task is cancelled and the fetch state dropped before the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;

        // Release the reference to the service
        audioService = null;

		super.onDestroy();
	}

//---------------------------------------------------------------------------//
//-------------------------------  Private methods --------------------------//
//---------------------------------------------------------------------------//

    private void attachPlaylist(Playlist playlist) {
        // Hands a newly loaded list to the service while keeping the service's place. If the
        // service holds the same object, only the player state is copied. If it holds a list with
        // the same tracks, the track being played is found in the new list by item, then by URL,
        // and made current. A different playlist leaves the service alone, and a service with no
        // list simply receives the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // The first test is for the very same list object. Both callers have already stored
                // the new list in this.playlist, so it holds only when the service already has this
                // list. Then only the player state is copied across and the current index is left
                // as it is.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // The service is using a different playlist, leave it alone
                        return;
                    }
                    // Same files and titles: find the track the service is playing in the new list
                    int currentServiceTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item still matches the item
                    // being played. Example: service index 2 holds a different item than the one
                    // playing, which sits at 5 in the new list, so 5 becomes current.
                    if (currentServiceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentServiceTrack), audioService.getCurrentItem())) {
                        // Get the currently playing track at the service
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find the current track by matching the item
                            currentServiceTrack = playlist.indexOf(currentItem);
                            if (currentServiceTrack == -1) {
                                // Try to find the current track by URI
                                currentServiceTrack = playlist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentServiceTrack = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's current index as
                    // loaded.
                    if (playlist.isValidIndex(currentServiceTrack)) {
                        playlist.setCurrentIndex(currentServiceTrack);
                    }
                }
                // The new list takes over the player state, so its rows reflect playing or paused
                // at once.
                playlist.playerState = audioService.getState();
            }
            // Attach the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Builds the share line for an item: the title, then a bracket of the non-empty artist, album
     * and year joined by ", ", then the URL for web links, all wrapped in the listening_to string.
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
     * Without a title the URL is used; with neither, the wrapped text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;

                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;

                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so the space before the URL is always
                // added.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
	}

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so only the three sound types may be passed.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Write-settings access became a runtime grant in API 23 (M); earlier versions grant it at
     * install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Holds the repeat and shuffle modes under "REPEAT_MODE" and "PLAYLIST_MODE". It is a named
     * file, separate from the activity's getPreferences file that keeps the list position and
     * player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev763603.app879217.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only with the cache service bound, a non-empty URL, and an existing file at the path
     * the service gives for it.
     */
    private boolean isFileCached(String url) {
        boolean cached = false;
        if (audioCacheService != null) {
            if (url != null && url.length() > 0) {
                File file = new File(audioCacheService.getFilePath(url));
                cached = file.exists();
            }
        }
        return cached;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * False for null and for the last stream whose metadata came back empty.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True when the player holds a list with the same tracks as this screen's list; with either
     * side missing it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the position current. When the adapter has an item there and the service reference
     * exists, it hands this list to the service and sends a play intent for that index. If the
     * service is not bound yet, it binds with the same intent so the connection callback refreshes
     * the controls; otherwise it refreshes them now.
     */
    private void playTrack(int position) {
        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a list without an adapter yet plays nothing, even
        // though the index was set.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setRestartRequested(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev763603.app879217.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces the next title update to look the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    // Bind to the service that is starting playback
                    serviceBinding = true;
                    bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Service is already bound
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and the current index, in the activity's own preferences; refreshList later scrolls
     * back to that row.
     */
    private void savePlaylistState() {
		if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Remember the list position and player state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the caller
                    // returns.
                    editor.commit();
                }
            }
		}
	}

    /**
     * Applies a repeat mode to the service and to this list, redraws the icon, stores the mode
     * name and, when a message is given, shows it as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Passes the list object to the manager through its static setter, then starts a SAVE into the
     * same JSON file loadPlaylist reads. The setter runs before startService, so the list is in
     * place when the SAVE intent arrives.
     */
    private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.SAVE", null,
				Audio452650.this, Audio452650_PlaylistManager.class);
        save.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452650_playlist.json");
        Audio452650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

    /**
     * Applies a shuffle mode to this list and to the service's list. Switching to SHUFFLE
     * reshuffles the local list, and the service's list too unless it already has the same order.
     * The mode is then stored and the icon redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local list to compare against, the service's list is reshuffled whenever
            // SHUFFLE is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Creates or updates the adapter for the current list, starts a cache sync, scrolls to the
     * saved row, then runs any pending autoplay. It does nothing before the RecyclerView exists.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}

        // Create list adapter to display results
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times; it implements both PlaylistAdapter listener
            // interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452650));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 is used when no position has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingSamePlaylist = playlist.isSameAs(servicePlaylist);
				// Autoplay starts only if the player is stopped, or paused on another playlist. A
				// player paused on this list, or playing anything, is left alone. Either way the
				// request is consumed.
				if (audioService.isStopped() || ((audioService.isPaused()) && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || ((audioService.isPaused()) && !playingSamePlaylist)) {
                    // Start playback from the first track
                    playTrack(0);
                }
            } else {
                // Without a pending request there is nothing to consume.
                return;
            }
            autoPlayPending = false;
        }
	}

    /**
     * Starts a new CacheSyncTask once the playlist and both services are present, cancelling any
     * task still running; the task reads the list and the services straight from this activity.
     */
    private void startCacheSync() {
        // Syncs the rows' cache state once the playlist and both services are there
        if (playlist != null && audioService != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows a short toast, reusing one instance so repeated presses replace its text instead of
     * stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Reuse a single toast so a new message replaces the previous one
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Takes a metadata result from a task listener. The fetch state is cleared at once, and the
     * dialog swap is posted to the main handler so all dialog calls happen on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The fields are filled and the scroll offset reset before showDialog(2),
                    // because onPrepareDialog reads them while showing the dialog.
                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the dialog fields from an item and its metadata. Without metadata, only the title and
     * description come through. With metadata, the title gains the stream title two lines below
     * it, and the stream section lists status, listeners, peak, maximum and bitrate. Artist, album
     * and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        // Insert info into dialog
        if (result == null || result == LoadResult.empty()) {
            // No track info found
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getTitle();
            // Example: item title "Radio" and stream title "Now" give "Radio", a blank line, then
            // "Now"; an empty stream title leaves just "Radio".
            if (trackInfoTitle.length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any status other than 0 reads as online.
            trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Draws the repeat icon: the repeat-one icon for ONE_TRACK and the plain repeat icon for the
     * other modes, tinted active unless the mode is OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImgView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicatorImgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorImgView.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImgView.setColorFilter(activeColor,  PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicatorImgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImgView.setColorFilter(inactiveColor,  PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name decides, defaulting to OFF; the playlist and the service are consulted only
     * when getPrefs returns null. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Ends the blink and leaves the label visible; it does nothing before the label has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the controls from the player's local broadcasts: state changes, position,
     * now-playing text and errors. Every broadcast is dropped unless the player holds this
     * playlist, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore updates for a playlist other than this one
                return;
            }

            if ("com.mivorio.dev763603.app879217.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateText = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                switch (playerState) {
                    // While preparing, the pause button already shows and the bar resets to 0:00
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, but a title showing no_track is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing reruns updatePlayerUi, which sets the range and starts the
                        // one-second progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink; Preparing, Stopped and Playing all stop it.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
				// The track may have changed, refresh the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows, since the current track may have moved.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev763603.app879217.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // The new position comes in the SEEK_POSITION extra, with 0 when it is absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev763603.app879217.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev763603.app879217.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                String text = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A stopped player clears the title instead, unless
                // the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev763603.app879217.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed: the now playing text broadcast updates the UI
            } else if ("com.mivorio.dev763603.app879217.broadcast.ERROR".equals(action)) {
                // Error
                String errorMessage = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE");
                // A null error message leaves the title alone.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update when the ringtone is set
            } else if ("com.mivorio.dev763603.app879217.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces this screen's list, keeps
     * the stored modes, is attached to the player and shown, and a loaded list is also saved
     * again. A list that could not be loaded is expanded instead, and an expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it compares the service with the old
                // list; a service without a list counts as the same.
                boolean playingSamePlaylist = (audioService != null) ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;

                // Preserve user settings for shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Got playlist from service
                Playlist newList = Audio452650_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    // This updates the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save anytime a new playlist is loaded
                    savePlaylist();

                    // When the player was on the old version of this list, it gets the new object,
                    // even where attachPlaylist left it alone.
                    if (playingSamePlaylist) {
                        // This is the playlist being played, ensure the player has the latest copy
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updatePlayerUi();

                    // A paused player on this list restarts the blinking label after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
			} else if ("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the list and save it for the next load
				expandPlaylist();
			} else if ("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as a loaded list but without a save here, since expandPlaylist already
                // asked for a save after expanding.
                boolean playingSamePlaylist = (audioService != null) ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;

                // Preserve user settings for shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Got playlist from service
                Playlist newList = Audio452650_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    // This updates the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSamePlaylist) {
                        // This is the playlist being played, ensure the player has the latest copy
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The spinner stops even when no list came back.
                hideProgress();
            } else if ("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            } else if ("com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; loading and saving
                    // errors are left unhandled here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings each row's cache entry in line with the files on disk and with the player, off the
     * main thread, then redraws the rows when anything changed. It reads the playlist and services
     * through its activity field, so the caller must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio452650 activity;

        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Syncs the cache state of the playlist items with the cached files and the player
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run; with caching off no file counts as present, so pinned and
                // downloaded entries are reset.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // The item the player is on now
                    AudioItem nowPlaying = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistItemsCount = activity.playlist.size();
                    // The loop tests isCancelled for each item, so a cancel from startCacheSync or
                    // onStop ends it early.
                    for (int i = 0; i < playlistItemsCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.url;

                            // Only the item the player is on can be marked playing, streaming or
                            // paused below.
                            boolean isCurrent = playlistItem.isSameAs(nowPlaying);
                            // If it's in the cache
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem metadata = activity.audioCacheService.getItem(uri);
                                // A pinned entry loses its flag when its file is gone. A
                                // downloaded, unpinned entry is flagged again when the file
                                // exists, or reset to NONE when it does not.
                                if (metadata.pinned) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(metadata.sourceUri);
                                    if (!fileExists) {
                                        // The file is gone, update the cache flag
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (metadata.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(metadata.sourceUri);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.State cacheState = metadata.state;
                                // With queueing on, a queued item that is downloadable and not
                                // live is sent to the cache service for download.
                                if (queueEnabled && cacheState == CacheItem.State.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(playlistItem.url);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                        && (!playingSamePlaylist || !isCurrent)) {
                                    // A row left in PLAYING or STREAMING is set to STOPPED when
                                    // the player is not on it, or when the player is on another
                                    // list.
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row becomes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped player leaves it unchanged.
                            if (playingSamePlaylist && isCurrent) {
                                // Reflect the player state on the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run; queue and play states are left
                    // alone.
                    int playlistItemsCount = activity.playlist.size();

                    for (int i = 0; i < playlistItemsCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // If it's in the cache
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem metadata = activity.audioCacheService.getItem(uri);
                                if (metadata.pinned) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(metadata.sourceUri);
                                    if (!fileExists) {
                                        // The file is gone, update the cache flag
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (metadata.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(metadata.sourceUri);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed true when any entry changed, so onPostExecute knows whether to redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needRefresh = (Boolean) o;
            // A cancelled run does not redraw, even if it changed entries.
            if (!this.isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
