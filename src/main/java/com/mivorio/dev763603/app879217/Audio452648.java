/*
 * Shows one screen's playlist of audio tracks in a RecyclerView, with transport buttons, a seek
 * bar and a now-playing title driven by a bound AudioService. In onStart the activity binds to
 * AudioService and AudioCacheService and registers local receivers for player, ringtone and
 * playlist-manager broadcasts; onStop undoes each of these. The playlist is either built at once
 * from resource arrays or, when those arrays mark it expandable, loaded or expanded by
 * Audio452648_PlaylistManager, which hands the result back through its static current playlist and
 * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes live in a private
 * preferences file and are pushed to both the local playlist and the service's playlist.
 * Context-menu actions start downloads, cache changes, ringtone assignment behind a two-step
 * permission flow, sharing, and a track info dialog that background metadata tasks fill.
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
 * Acts as the click listener for every transport button wired in onCreate and is passed three
 * times to the PlaylistAdapter constructor in refreshAdapter, so row clicks and row context menus
 * come back to onItemClick and onItemContextMenu.
 */
public class Audio452648 extends MivorioActivity implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	
	/**
	 * Set by onToolbarSwatchReady only when the swatch gives a value other than -1, and then
	 * painted as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even when the title view is missing; it is saved and
	 * restored across recreation, and several handlers compare it with the no_track string before
	 * deciding to overwrite or blank the title.
	 */
	private String statusText;
	
	/**
	 * Taken from the binder in playlistServiceConnection and cleared in onDestroy; while it is
	 * null, transport clicks, pause, stop and restart return early without sending anything.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in cacheServiceConnection; when it is still null, download and delete requests fall back
	 * to starting AudioCacheService with an intent instead of calling it directly, while
	 * cancel-download is skipped.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * Each of the three receivers is created and registered in onStart only when its field is null
	 * and is unregistered and nulled in onStop, so one start registers each receiver exactly once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Process-local broadcast manager, fetched in onCreate before onStart uses it to register
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	// Saved state
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private Audio452648.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * These track info strings are filled by setTrackInfo and written to and read back from the
	 * saved state, so the info dialog can be shown again with the same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved as a
	 * parcelable, and a restored non-null value makes onCreate ask for a playlist load with a max
	 * age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, if any; cancelling the progress dialog and onDestroy both cancel it
	 * and clear the field, and showTrackInfo clears it when the task finishes.
	 */
	MetadataTask metadataTask;
	/**
	 * URL of the last live stream whose page gave no usable result; it is written from the task
	 * callback and read on the main thread, hence volatile, and it stops the same URL from being
	 * fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays define an expandable playlist; it gates saving the playlist in
	 * onStop and reloading it in onRestart, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit auto-play track is set, track 0 is played once both the playlist
	 * and the service are ready; refreshAdapter and onServiceConnected clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only when needRefresh was true as the options menu was built; the refresh progress
	 * is shown by expanding this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be on screen; both dialog buttons clear it, and it
	 * is saved so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_GETTING_TRACKINFO = 3;
	
	private static final String ANALYTICS_PREFIX = "Audio";
	/** The asset folder of the screen's tracks, given to every playlist it builds. */
	private static final String ASSET_FOLDER = "Audio452648/playlist_879217_763603_452648";
	
	// Intent keys
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev763603.app879217.extra.TRACK_INDEX";
	private static final String EXTRA_TRACK_TITLE = "com.mivorio.dev763603.app879217.extra.TITLE";

	private static final String MODULE_SHORT_NAME = "Audio";
	/**
	 * Actions sent to Audio452648_PlaylistManager; each request also carries the JSON file name
	 * shared by saving, loading and expanding.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.action.SAVE";

	/**
	 * Preference keys under which the shuffle and repeat enum names are stored in the file from
	 * getPrefs.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Each value does double duty as the requestPermissions request code and as
	 * pendingPermissionType; setAsRingtone receives the matching RingtoneManager type.
	 */
	private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
	private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSIONS_ALARM = 3;
	
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo.getDefault, and the share
	 * paths use it to name the app when no track text is available.
	 */
	int fallbackLabelRes = -1;

	/** Keep track of pending permission requests */
	private int pendingPermissionType = -1;
	/**
	 * Both pending fields are set together before any permission step and reset to -1 once the
	 * request is handled, denied or cancelled; onActivityResult continues only when both are set.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Replaced on every onStart with the stored player mode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so quick mode changes replace the text shown instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyToolbarTheme resolves the theme; normalColor tints the active controls
	 * and accentColor the inactive shuffle and repeat indicators.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; together they stop onStart from binding twice and let onStop
	 * unbind a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean timeBlinkVisible = false;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity, the
	 * main thread; dialog changes requested from task callbacks go through it.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private int lastRotation = -1;
	/**
	 * Track to play automatically, read from the launching intent's "AutoPlayTrack" extra; -1
	 * means none, and it is consumed at most once.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio452648_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_PREFIX;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared static checker with the
		// "material" key.
		return Audio452648.helper.isParentReachable(this, "material");
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes are ignored, so a click that resolves to no adapter position does not
		// start playback.
		if (trackIndex < 0) return;
		
		playTrack(trackIndex);
		logAnalytics();
	}
	
	private void logAnalytics() {
		analyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Lowercases the module name and adds a suffix, so "Audio" gives "audio_event".
	 */
	private static String analyticsEvent() {
		return MODULE_SHORT_NAME.toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings request is handled here; all request codes still reach the
		// superclass below.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Back from the system settings screen: if writing is now allowed and a request
				// was pending, the flow moves on to the storage permission step with the stored
				// type and track; otherwise the pending request is dropped.
				if (canWriteSettings()) {
					// We should now have the ability to write settings
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					// We were denied the ability to change settings
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View clicked) {
		if (clicked == null) return;
		
		int id = clicked.getId();
		// Play first gives the service this screen's playlist, so the play intent starts this list
		// at its current index, or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			int currentTrackIndex = playlist != null ?
					playlist.getCurrentIndex() : 0;
			
			playIntent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
			playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			logAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			
			Intent playIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
			
			startService(playIntent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			
			Intent playIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			
			startService(playIntent);
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the list is redrawn, so the highlighted
			// row changes without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Shuffling is currently off, toggle it on	
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Shuffling is currently on, toggle it off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap steps the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// showing a toast that names the new mode.
			switch (mode) {
				case OFF:
					// Repeating is currently off, toggle to one track
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					// Repeating one track, toggle to repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					// Repeating all, toggle to off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	@Override
	public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
		// The item id of every entry carries the track index and the group id selects the action;
		// groups 1 to 4 and 6 are handled in onContextItemSelected. When the item is missing, the
		// header falls back to a generic title and no track info entry is added.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
	
				// The ringtone entry is offered only when isPhone reports telephony; notification,
				// alarm and share entries depend only on their flags.
				if (showRingtoneMenu && isPhone()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (showNotificationMenu) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (showAlarmMenu) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (showShareMenu) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}

    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 carries no track, so the item goes straight to the superclass.
		if (itemId == -1) return super.onContextItemSelected(item);
		
		int group = item.getGroupId();
		switch (group) {
			// Only downloadable, non-live items qualify. A play intent for this track is wrapped
			// in an immutable PendingIntent and handed to the cache service as the callback to run
			// after the download, together with a second PendingIntent that reloads this screen's
			// playlist file.
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Each PendingIntent gets a fresh request code; PendingIntents that differ
						// only in extras otherwise resolve to the same token, so one track's play
						// request could stand in for another's.
						int tag = PendingIdGenerator.next();
						
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev763603.app879217.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_MANAGER_PREFIX",
							Audio452648_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(EXTRA_TRACK_TITLE, title);
						}

						// The load intent points at the same JSON file that savePlaylist and
						// expandPlaylist use, so the service side can rebuild this playlist.
						Intent loadIntent = Audio452648_PlaylistManager.createLoadIntent(this, "Audio452648_playlist.json");
						playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, 
								PendingIdGenerator.next(), 
								loadIntent, PendingIntent.FLAG_IMMUTABLE));
						
						PendingIntent pendingIntent = PendingIntent.getService(this,
							tag, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise the
							// same request is sent as a DOWNLOAD intent with the auto-play flag
							// and callback, which starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}
							logAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				
				break;

			case PlaylistAdapter.GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// A plain download without auto-play, again calling the bound service or
						// falling back to a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.downloadDefault(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", audioItem.url);
		        	        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", false);
		        	        this.startService(downloadIntent);
	        	        }
					}
				}
        	    break;
				
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent fallback, so nothing
				// happens before the connection is made.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Play and resume share one path; playTrack makes the chosen row current and starts
			// the service on it.
			case PlaylistAdapter.GROUP_PLAY:
			case PlaylistAdapter.GROUP_RESUME:
				playTrack(itemId);
				logAnalytics();
				break;
				
			case PlaylistAdapter.GROUP_PAUSE:
				if (audioService == null) return true;
				if (playlist == null) return true;
				// Pause only acts when the service holds this playlist and the chosen row is its
				// current track; pausing any other row does nothing. The start offset and restart
				// flag are cleared before the intent goes out.
				if (playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(itemId)) {
						audioService.startOffset = 0;
						audioService.setRestartRequested(false);
						Intent playIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						
						startService(playIntent);
					}
				}
				break;
				
			case PlaylistAdapter.GROUP_STOP:
				if (audioService == null) return true;
				if (playlist == null) return true;
				if (playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(itemId)) {
						audioService.startOffset = 0;
						audioService.setRestartRequested(false);
						Intent playIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						
						startService(playIntent);
					}
				}
				break;

			// For the playing track of this playlist, playback seeks to 0 and the cached progress
			// is zeroed; for any other track only the cached progress is zeroed, which needs the
			// cache service. The list is redrawn only when one of these reset something.
			case PlaylistAdapter.GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startOffset = 0;
						audioService.setRestartRequested(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						reset = true;
					}
					
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case PlaylistAdapter.GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes the cached copy through the bound service or, before
							// binding, through a DELETE intent that starts the service.
							audioCacheService.deleteCached(audioItem.url);

						} else {
							Intent intent = new Intent("com.mivorio.dev763603.app879217.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
		        	        intent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", audioItem.url);
		        	        this.startService(intent);
	        	        }
					}
				}
        	    break;
				
			// Groups 1 to 3 come from onItemContextMenu. Where writing system settings is not yet
			// allowed (API 23 and up), the settings step runs first; requestRingtonePermission
			// then handles storage permission and the actual assignment.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_PERMISSIONS_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, itemId);
					}
					return true;
				}
				
				break;
				
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_PERMISSIONS_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION, itemId);
					}
					return true;
				}
				
				break;
				
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_PERMISSIONS_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM, itemId);
					}
					return true;
				}
				
				break;
				
			// Shares the selected track's now-playing text as plain text through ACTION_SEND; a
			// missing playlist or item only shows a toast, and the method still returns true.
			case 4:
				if (!showShareMenu) break;
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackLabelRes));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					this.startActivity(shareIntent);
					return true;
				}
				
				break;
				
			// The item is stored and the progress dialog shown; onPrepareDialog then starts the
			// fetch for pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACKINFO);
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group, including the ones that only showed a toast, reports the selection
		// as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio452648_activity_title);

		// The stub is replaced by the music controls layout; NO_ID as the inflated id lets the
		// inflated view keep the id from its own layout. A null result hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields so updatePlayPauseButtons can reuse
		// them; the other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevTrackButton = (ImageButton)findViewById(R.id.prev);
		if (prevTrackButton != null) {
			prevTrackButton.setOnClickListener(this);
		}

		ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);
		if (nextTrackButton != null) {
			nextTrackButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The RecyclerView is used without a null check here and in many handlers, so the layout
		// must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (fallbackLabelRes == -1) {
			fallbackLabelRes = AppInfo.getDefault(this);
		}

		boolean showingDialog = false;

		// Restores the dialog flags, track info text, title and menu state; a restored pendingItem
		// marks that the progress dialog is being brought back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// Read once per creation; refreshAdapter or onServiceConnected plays this track when
			// the service is not busy.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager service is idle, an expandable playlist is loaded from its saved file
		// and arrives later by broadcast, while a fixed one is built from the resource arrays at
		// once. When the service is busy, the screen waits for its broadcast and shows progress
		// only for an expansion.
		if (!Audio452648_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this, R.array.Audio452648_track_types, 
				R.array.Audio452648_track_files);
			playlistExpandable = expandable;
			if (expandable) {
				needRefresh = true;
				long millisecs;
				// A max age of 0 is passed while a track info dialog is shown or being brought
				// back; otherwise the saved file may be up to 86400000 ms, that is 24 hours, old.
				if (showingTrackInfo || showingDialog) {
					millisecs = 0;
				} else {
					millisecs = 86400000L;
				}
				
				loadPlaylist(millisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = ASSET_FOLDER;
				Playlist.PlaylistExpander tracks = expander.setTracks(this, 
						R.array.Audio452648_track_files,
						R.array.Audio452648_track_titles,
						R.array.Audio452648_track_descriptions,
						R.array.Audio452648_track_types);
				// The fixed playlist is built synchronously with the stored shuffle and repeat
				// modes and this class name as owner, then shown through refreshAdapter.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				this.playlist = tracks.build();
				
				refreshAdapter();
			}
		} else {
			// With saved state the restored menu flags are kept; on a fresh start they are
			// recomputed from the track arrays.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this,
					R.array.Audio452648_track_types, R.array.Audio452648_track_files);
				playlistExpandable = needRefresh;
			}
			
			if (Audio452648_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		// The info dialog is inflated once per creation and filled in onPrepareDialog; both the OK
		// button and cancelling clear showingTrackInfo, so the dialog is not brought back after
		// recreation.
		switch (id) {
			case DIALOG_TRACKINFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
        		break;
				
        	case DIALOG_GETTING_TRACKINFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog so the
				// next showDialog builds a new one; this happens only while a task is running.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACKINFO);
							}
						}
					});
				dialog = pd;
        	    break;
        	default:
        		dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is forced into the toolbar with its icon when sharing is enabled and
		// removed otherwise.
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
		
		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is replayed now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This overload takes the inflater and a false flag and belongs to MivorioActivity; the
		// menu is already inflated above.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running fetch is cancelled and the service reference dropped so late callbacks find
		// nothing to act on.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		
		// local stays true for items fully handled here; false passes the item to the superclass,
		// which the shuffle items always do after switching mode.
		boolean local = true;
		switch (itemId) {
			case R.id.goto_current_track:
				// Scrolls to the current track only when the service is playing this playlist, is
				// not stopped and has a current index; otherwise a toast says there is no current
				// track.
				if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt so refreshAdapter
				// can scroll back to it.
				saveListState();
				
				expandPlaylist();
				logAnalytics();
				break;

			case R.id.repeat_mode_all:
				// With no playlist the repeat items are left to the superclass; a null message
				// means no toast.
				if (playlist == null) {
					local = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist == null) {
					local = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist == null) {
					local = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.share:
				String text = "";
				// The service's now-playing text is preferred unless it is empty or the no_track
				// placeholder, and a web link item's URL is appended after a space. Without an
				// initialised service the text is built from the local current item.
				if (audioService != null && audioService.isInitialized()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (text.length() > 0) { 
							text += " ";
						}
						text += audioItem.url;
					}
				} else {
					if (playlist != null) {
						int position = playlist.getCurrentIndex();
						if (position != -1) {
							text = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				
				// Falls back to naming the app when no track text could be built.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackLabelRes));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				this.startActivity(shareIntent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				local = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				local = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

					startService(playIntent);
				}
				break;

			default:
				local = false;
				break;
		}
		
		if (!local) {
			// Call one of the superclass methods
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		// The scroll position is persisted on every pause so refreshAdapter can restore it.
		super.onPause();
		
		// Persist scroll position
		saveListState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACKINFO) {
			// Filled each time the dialog is shown; each section's heading, divider and text are
			// shown only when its field is non-empty and hidden otherwise.
			if (!showingTrackInfo || trackInfoView == null) return;
			
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or missing title shows the track_has_no_title string instead.
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView  = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView  = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView  = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView  = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView  = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied in a posted runnable, so it runs after
					// the new description text has been laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACKINFO) {
			final AudioItem audioItem = pendingItem;
			// With no pending item, for example after the fetch was cancelled, the dialog is
			// removed in a posted runnable, after this prepare call returns.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					});
				}

				return;
			}

			// A live stream's page is fetched only when its URL differs from lastBadHtml; a URL
			// that already gave an empty result goes straight to the info dialog with an empty
			// result.
			if (audioItem.source.isLiveStream()) {
				if (isNewHtml(audioItem.url)) {
					pendingItem = audioItem;

					MetadataTask.MetadataFinishListener callbacks = new MetadataTask.MetadataFinishListener() {
						@Override
						public void onFinish(AudioItem finished, LoadResult info) {
							// A bad or empty page is not fetched again for this URL
							if (info == null || info == LoadResult.empty()) {
								lastBadHtml = audioItem.url;
							}
							showTrackInfo(audioItem, info);
						}
					};
					HtmlMetadataTask task = new HtmlMetadataTask(callbacks);
					
					// The task is stored before it starts so cancelling the dialog or destroying
					// the activity can stop it.
					metadataTask = task;
					task.execute(new String[] { audioItem.url });

				} else {
					// Shoutcast HTML is still bad or empty
					LoadResult info = LoadResult.empty();
					showTrackInfo(audioItem, info);
				}
			} else {
				pendingItem = audioItem;

				MetadataTask.MetadataFinishListener callbacks = new MetadataTask.MetadataFinishListener() {
					@Override
					public void onFinish(AudioItem finished, LoadResult info) {
						showTrackInfo(audioItem, info);
					}
				};

				// Asset tracks are opened as a file descriptor from the app's assets; every other
				// track's URL goes to ImageMetadataTask.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callbacks);
					metadataTask = task;
					
					try {
						// Asset paths are relative to the playlist folder when it is set. Example:
						// folder "A/B" and url "x.mp3" open "A/B/x.mp3". Until the playlist is
						// loaded again after a rotation restores this dialog, that is the
						// screen's folder.
						String suffix = audioItem.url;
						String folderPath = playlist != null ? playlist.folder : ASSET_FOLDER;
						if (folderPath != null && !"".equals(folderPath)) {
							suffix = folderPath + "/" + suffix;
						}
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor.
						AssetFileDescriptor afd = this.getAssets().openFd(suffix);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException ex) {
						ex.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACKINFO);
									}
								});
						}
					}
				} else {
					ImageMetadataTask task = new ImageMetadataTask(callbacks);
					metadataTask = task;
					task.execute(new String[] { audioItem.url });
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches the stored shuffle mode, so the menu
				// reflects the current state each time it opens.
				int resID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item2 = subMenu.findItem(resID);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the repeat submenu entry that matches the stored mode; OFF is the
				// fallback id.
				Playlist.RepeatMode mode = getRepeatMode();
				int resID = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						resID = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resID = R.id.repeat_mode_all;
						break;
				}

				MenuItem item2 = subMenu.findItem(resID);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS_RINGTONE: {
				// Only the first grant result is read, since a single permission is requested; the
				// request code is the pending type, which selects the RingtoneManager type.
				if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
				
			case REQUEST_PERMISSIONS_NOTIFICATION: {
				if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break; 
			}

			case REQUEST_PERMISSIONS_ALARM: {
				if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break; 
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here: an EXPANDED status triggers a new
		// expansion and a SAVED status reloads the file; any other status leaves the playlist
		// alone.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio452648_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A pending fetch is saved so onCreate can bring back its progress dialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last value, possibly restored, is saved as it is.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player mode is read again on each start.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// The player service is bound once per start, through an intent with the START action;
		// bindRequested blocks a second bind until onStop resets it.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				
				// Start service
				Intent playIntent = new Intent("com.mivorio.dev763603.app879217.audio.action.START",
					null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
				bindService(playIntent, Audio452648.this.playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start and unbound in every onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Player broadcasts for state, position, track, now-playing text and errors go to one
		// receiver.
		if (audioServiceReceiver == null) {
			String action = "com.mivorio.dev763603.app879217.broadcast.STATE_CHANGED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.mivorio.dev763603.app879217.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev763603.app879217.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev763603.app879217.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev763603.app879217.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			String action = "com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.mivorio.dev763603.app879217.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			String action = "com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from whatever service reference is already held; onServiceConnected
		// redraws them once the binding completes.
		updateSeekBarAndControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The expandable playlist is saved on each stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio452648_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// The sync task is cancelled so it stops before the services it uses are unbound below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a completed bind or one still pending. bindRequested is reset so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Matches the bind made on every onStart.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached title and seek bar views are dropped so they are looked up again later;
		// hiding progress also clears progressPending.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// -1 means the swatch gave no toolbar colour, so only the foreground colours are updated.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyToolbarTheme(int color) {
		// With -1 the foreground colour comes from the toolbar theme; if that theme attribute does
		// not resolve, normalColor keeps its current value.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}

		// The accent colour starts equal to normalColor and becomes the theme's inactive variant
		// of it when the toolbar theme resolves.
		this.accentColor = this.normalColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), this.normalColor);
		}

		// The play, pause, previous and next buttons and the title and time texts take
		// normalColor; the shuffle and repeat indicators take accentColor.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivPause = (ImageView)findViewById(R.id.pause);
		if (ivPause != null) {
			ivPause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) return;

		// The adapter is created once and later only given the new playlist, so the RecyclerView
		// keeps the same adapter.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio452648);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to correct position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row stored by saveListState in this activity's own preferences, or
			// row 0 when none is stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play needs both the playlist and the service. It plays when the service is stopped,
		// or when it is paused on another playlist; a service that is playing, or paused on this
		// playlist, is left alone.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!playingSamePlaylist) {
						playTrack(autoPlayTrack);
					}
				}

				// The auto-play request is consumed even when it did not play, so it runs at most
				// once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// Start the player on first track
				boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!playingSamePlaylist) {
						playTrack(0);
					}
				}

				autoPlayPending = false;
			}
		}
		// Starts the cache sync, which does nothing until playlist, player service and cache
		// service are all present.
		startCacheSync();
	}

	/**
	 * Reconciles the cache service's records with the playlist and the player on a background
	 * thread, reading the activity's fields through the activity reference; it returns whether any
	 * record changed so the main thread can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio452648 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean enableCache = CachePrefs.isCacheEnabled();
				boolean queueDownloads = CachePrefs.isQueueEnabled();
				
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When another playlist is playing, the empty item stands in for the current
					// item so no row counts as the current track.
					AudioItem currentItem = playingThis ? 
						activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String url = audioItem.url;
						boolean currentTrack = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A pinned record is unpinned when caching is off or its file no
							// longer exists; an unpinned downloaded record is pinned when its file
							// exists and reset to NONE otherwise.
							if (cacheItem.pinned) {
								if (!enableCache || !activity.isValid(cacheItem.sourceUri)) {
									// Ensure flag is cleared
									activity.audioCacheService.setItemFlag(url, false);
									needsRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (enableCache && activity.isValid(cacheItem.sourceUri)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
								}
								
								needsRefresh = true;
							}

							CacheItem.State state = cacheItem.state;
							// Queued downloads are restarted when queueing is enabled; PLAYING or
							// STREAMING records that are not this playlist's current track become
							// STOPPED.
							if (queueDownloads && state == CacheItem.State.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
									activity.audioCacheService.downloadDefault(audioItem.url);
								}
							} else {
								if (state == CacheItem.State.PLAYING ||
		        	        		state == CacheItem.State.STREAMING) {
									// Check if we are still playing or paused
									if (!playingThis || !currentTrack) {
										activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
										needsRefresh = true;
									}
							 	}
							}
						}
						
						// The current track's record follows the live player: STREAMING or PLAYING
						// while playing, PAUSED while paused, and left unchanged otherwise.
						if (playingThis && currentTrack) {
							CacheItem.State state = CacheItem.State.NONE;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.State.STREAMING;
								} else {
									state = CacheItem.State.PLAYING;
								}
								activity.audioCacheService.setItemState(url, state);
								needsRefresh = true;
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.State.PAUSED;
								activity.audioCacheService.setItemState(url, state);
								needsRefresh = true;
							}
						}
					}
				} else {
					// Without a player service only the pin reconciliation runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String url = audioItem.url;
						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned) {
								if (!enableCache || !activity.isValid(cacheItem.sourceUri)) {
									// Ensure flag is cleared
									activity.audioCacheService.setItemFlag(url, false);
									needsRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (enableCache && activity.isValid(cacheItem.sourceUri)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
								}
								
								needsRefresh = true;
							}
						}
					}
				}
			}

			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean boolResult = (Boolean)result;

			// A cancelled task leaves the list alone; otherwise the list is redrawn only when a
			// record changed.
			if (!isCancelled() && boolResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void startCacheSync() {
		// Called from refreshAdapter and both service connections, so the sync starts on whichever
		// call finds playlist and both services in place.
		if (playlist == null || audioService == null || audioCacheService == null) return;
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE,
			null, this, Audio452648_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452648_playlist.json");
		
		// The playlist travels to the manager through its static holder, not the intent, so it
		// must be set before the service is started.
		Audio452648_PlaylistManager.setCurrentPlaylist(this.playlist);
		
        startService(intent);
	}

	private void loadPlaylist(long max) {
		Intent intent = new Intent(ACTION_LOAD,
			null, this, Audio452648_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452648_playlist.json");
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
		// expands the playlist on the latter.
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
        startService(intent);
    }

	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND,
			null, getApplicationContext(), Audio452648_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = ASSET_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
						
		// A template playlist with the asset folder, expansion mode, current shuffle and repeat
		// modes and owner name goes through the static holder, and the track arrays go as resource
		// ids in the intent.
		Audio452648_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio452648_track_files);
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio452648_track_titles);
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio452648_track_descriptions);
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio452648_track_types);
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME", "Audio452648_playlist.json");
		// The manager saves the result after expanding; progress stays visible until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		intent.putExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		
		showRefreshProgress();
	}

	private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and no ringtone on a device without telephony; each failure shows a toast naming
        // the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)){
			String errMsg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					String errMsg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
					
					Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
				} else {
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, its playlist folder and the RingtoneManager type go to
						// SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
						// broadcast.
						Intent downloadIntent = new Intent(this, SetRingtoneService.class);
						downloadIntent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_ITEM", audioItem);
						downloadIntent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						downloadIntent.putExtra("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_TYPE", type);
						startService(downloadIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

	private void requestRingtonePermission(int type, int trackIndex) {
		// Store for later
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; explain first if the system asks for it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system wants a rationale, a dialog explains first; OK then asks for the
				// permission and Cancel, back or any other button drops the pending request.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
								
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
						}
						
						// The pending type doubles as the request code, so
						// onRequestPermissionsResult knows which sound to set.
						ActivityCompat.requestPermissions(Audio452648.this, 
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
							pendingPermissionType);
					}};

				DialogInterface.OnCancelListener cancelAction = 
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(message, positiveAction, cancelAction);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
			
			return;
		}

		// Permission already held: the sound is set at once and the pending request cleared.
		switch (type) {
			case REQUEST_PERMISSIONS_RINGTONE: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
				
			case REQUEST_PERMISSIONS_NOTIFICATION: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break; 
			}

			case REQUEST_PERMISSIONS_ALARM: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break; 
			}
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Store for later
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		// Inform user
		String message = getString(R.string.write_settings_permission_request);
		// OK opens the system write-settings screen for this package and the flow continues in
		// onActivityResult; Cancel, back or any other button drops the pending request.
		DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev763603.app879217"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
						
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						return;
				}
			}};

		DialogInterface.OnCancelListener cancelAction = 
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(message, positiveAction, cancelAction);
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; cancelling
		// with back goes to the separate cancel listener.
		Dialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763603.app879217.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev763603.app879217.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private String ringtoneTypeName(int type) {
		int resId;
		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		String itemText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// Without a title the URL is used alone, with no extras appended; a null item leaves
			// the text empty before it is wrapped.
			if (title == null || title.length() <= 0) {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					itemText = audioItem.url;
				}
			} else {
				itemText = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Artist, album and year are joined with ", " inside parentheses, skipping empty
				// ones; for title "T", artist "A", no album and year "Y" the text becomes "T (A,
				// Y)".
				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";

					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							itemText += album;
							if (hasYear) {
								itemText += ", " + year;
							}
						} else {
							if (hasYear) {
								itemText += year;
							}
						}
					}

					itemText += ")";
				}

				// Web link items also get their URL after a space, so the example becomes "T (A,
				// Y) " followed by the URL.
				if (audioItem.isWebLink()) {
					if (itemText.length() > 0) {
						itemText += " "; 
					}
					itemText += audioItem.url;
				}
			}
		}
		
		// The result is always wrapped in the listening_to string, even when the item text is
		// empty.
		return getString(R.string.listening_to, itemText);
	}

	private void setTrackInfo(AudioItem audioItem, LoadResult info) {
		String shoutcastText;
		// With a non-empty result the page title follows the item title after two line separators,
		// and a status block lists online state, current and unique listeners, peak and maximum
		// listeners and bitrate, one per line; a non-zero status counts as online.
		if (info != null && info != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getTitle().length() > 0
				? audioItem.title + separator + separator + info.getTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so only the title, the status block and
		// the item's description appear in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final LoadResult info) {
		// Called from the task callbacks; the fetch state is cleared at once, while the dialog
		// swap runs through the handler on the main thread.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACKINFO);
					setTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		// A null URL never counts as new, so no fetch starts for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private void setTitleText(String text) {
		// The text is stored even when the title view cannot be found, so it can be saved and
		// applied again later.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// Stops the blinking and leaves the current time visible
	private void stopTimeBlink() {
		// Leaves the current time visible so a blink stopped mid-cycle does not hide it.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateSeekBarAndControls() {
		// The seek bar is looked up again on every call because onStop drops it.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are active only while the service holds this playlist; otherwise the seek
			// bar is disabled, the times read 0:00, the title shows no_track and the list is
			// redrawn.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isInitialized()) {
					int duration = audioService.getDuration();
					// The seek bar range is the track duration, so progress values are positions
					// in the same unit.
					seekBar.setMax(duration);
					
					// Only update this if it hasn't been updated already
					if (titleView == null || statusText == null 
						|| statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when it is unset or still the no_track
						// placeholder, so text already set from a broadcast is kept.
						String nowPlayingText = audioService.getNowPlayingText();
						setTitleText(nowPlayingText);
					}
					
					// A position of -1 is shown as progress 0 and "0:00"; a duration of -1 leaves
					// the total at "0:00".
					int position = audioService.getCurrentPosition();
					String formattedTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						formattedTime = TimeFormat.format(position);
					} else {
						position = 0;
						seekBar.setProgress(position);
					}
					
					setCurrentTimeText(formattedTime);
					
					int timeTotal = audioService.getDuration();
					formattedTime = "0:00";
					if (timeTotal != -1) {
						formattedTime = TimeFormat.format(timeTotal);
					}
					
					setTotalTimeText(formattedTime);
					
					// Update progress
					if (audioService.isPlaying()) {
						// Starts the once-per-second updater only while playing; the updater keeps
						// posting itself from then on.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// This listener only acts when the progress has been changed by the user.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormat.format(progress);
							setCurrentTimeText(timeText);
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				};
				 
				// The listener acts only on user drags: it seeks the service when this playlist is
				// playing and updates the time text either way.
				seekBar.setOnSeekBarChangeListener(listener);
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the current time's visibility, so repeated runs make it blink; it is started
	 * on a pause and stopped by play, prepare, stop and the inactive controls.
	 */
	BlinkHelper timeBlinker = new BlinkHelper(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
					currentTimeView.setVisibility(visibility);
					timeBlinkVisible = !timeBlinkVisible;
				}
		}});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service the updater stops and does not post itself again.
			if (audioService == null) return;
			
			if (seekBar != null) {
				String timeText = "0:00";
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormat.format(position);
				} else {
					seekBar.setProgress(position);
				}
				setCurrentTimeText(timeText);
				
				// Posts itself again every 1000 ms while the service plays; it stops once playback
				// stops or onStop drops the seek bar.
				if (audioService.isPlaying()) {
					int intervalMillis = 1000;
					seekBar.postDelayed(this, intervalMillis);
				}
			}
		}
	};

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// Created once with empty text; later calls only change its text.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file for the shuffle and repeat modes, separate from the activity
		// preferences used by saveListState.
		return getSharedPreferences("com.mivorio.dev763603.app879217.AudioActivity", 
			Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// SEQUENTIAL is the default when nothing is stored; the stored string must be a
			// ShuffleMode name for valueOf to succeed.
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// The playlist and service fallbacks apply only when no preferences object was returned.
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// OFF is the default when nothing is stored; the playlist and service fallbacks below
			// apply only without a preferences object.
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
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

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Turning shuffle on reshuffles the local playlist at once.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local playlist or its
				// order differs from the local one, so when both already share an order they are
				// left alone.
				boolean reshuffle = false;
				if (playlist != null) {
					if (!currentPlaylist.hasSameOrder(playlist)) {
						reshuffle = true;
					}
				} else {
					reshuffle = true;
				}
				
				if (reshuffle) {
					currentPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PLAYLIST_MODE, mode.name());
				// commit writes the mode synchronously, so the next getShuffleMode already sees
				// it.
				e.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Display indicator
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator == null) return;
		
		int indicatorColor = normalColor;
		// SEQUENTIAL dims the indicator with accentColor while SHUFFLE keeps normalColor; any
		// other mode sets icon and accent tint itself and returns early.
		switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor = accentColor;
				break;

			case SHUFFLE:
				break;
				
			default:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The mode goes to the service, then the local playlist, then the indicator and the
			// preferences, so all of them agree afterwards.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(REPEAT_MODE, mode.name());
				e.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Display indicator
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator == null) return;
		
		int indicatorColor = normalColor;
		// OFF dims the repeat icon with accentColor, ONE_TRACK shows the repeat-one icon in
		// normalColor, and ALL_TRACKS ends with the repeat icon in normalColor.
		switch (mode) {
			case OFF:
				// Show the repeat icon with accent color
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor = accentColor;
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				// Replaced by normalColor below, as ONE_TRACK, like on the other screens.
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
				
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
				
			default:
				indicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} 
		// When the menu item does not exist yet, the request is remembered so onCreateOptionsMenu
		// can show the progress later.
		progressPending = refreshMenuItem == null;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		} 
		progressPending = false;
	}

	/**
	 * A name counts as valid only when the cache service is bound, the name is non-empty and a
	 * file exists at the path the cache service gives for it.
	 */
	private boolean isValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.beginUpdate();
				// When the service's playlist neither matches the local playlist nor is the same
				// as the new one, the method returns before attaching, and the service keeps its
				// own list.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Use current track where we can
					int currentPosition = currentPlaylist.getCurrentIndex();
					// The service playlist's index is kept when its item there is the service's
					// current item; otherwise the current item is looked up in the new playlist by
					// item and then by URL, and an index not found leaves the new playlist's index
					// unchanged.
					if (currentPosition == -1 || 
						!AudioItem.areSame(currentPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentPosition = newPlaylist.indexOf(currentItem);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							currentPosition = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}

				// The new playlist takes over the player state so its rows show the service's
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set on the playlist first, then the item is taken from the adapter at
			// that index; nothing is sent without an adapter item and a service.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
			adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setRestartRequested(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, Audio452648.this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			Audio452648.this.startService(playIntent);
			
			// Dropping the cached title view makes the next setTitleText look it up again.
			titleView = null;

			// Before the binding completes, the same play intent is used to bind, and
			// onServiceConnected redraws the controls; otherwise they are redrawn now.
			if (!Audio452648.this.serviceBound) {
				Audio452648.this.bindRequested = true;
				Audio452648.this.bindService(playIntent, Audio452648.this.playlistServiceConnection, 
					Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndControls();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && 
			playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Only needed by M and upwards
	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// True unless the device is known to have no telephony
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)Audio452648.this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service also counts as a phone; only PHONE_TYPE_NONE rules it out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this playlist, play
		// in every other case.
		boolean playingThis = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as for an empty list, is stored
			// as row 0.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					
					if (playlist != null) {
						// The player state and current track are stored with the scroll position
						// in the same commit.
						editor.putString("playerState", 
							playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingThis = isPlayingThisPlaylist();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback never changes these controls.
			if (!playingThis) return;
		
			if ("com.mivorio.dev763603.app879217.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.STATE");
				intent.getIntExtra("com.mivorio.dev763603.app879217.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name for valueOf to succeed.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// A pause makes the current time blink until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
						
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}
						break;
						
					case Playing:
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
				}

				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev763603.app879217.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev763603.app879217.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					String text = TimeFormat.format(position);
					setCurrentTimeText(text);
				}
			} else if ("com.mivorio.dev763603.app879217.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows the no_track placeholder; while the player is stopped, any
				// other text blanks the title unless the placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				
				setTitleText(text);
			} else if ("com.mivorio.dev763603.app879217.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev763603.app879217.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line in place of the track text.
				String errorMessage = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist; a service with no playlist also counts as playing the same one.
				boolean playingSamePlaylist = audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio452648_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The stored repeat and shuffle modes are applied to the received playlist
					// before it is attached and shown.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again straight away, and the controls and pause
					// blink are refreshed.
					savePlaylist();

					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					
					updateSeekBarAndControls();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Response to LOAD
				expandPlaylist();
			} else if ("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSamePlaylist = audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio452648_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Same steps as for a loaded playlist, but without saving again, since the
					// manager saves after expanding; progress is hidden whether or not a playlist
					// arrived.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev763603.app879217.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must hold a PlaylistStatus name; only an expansion error
					// hides the progress, while saving and loading errors change nothing on
					// screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Once the service reference is stored and marked bound, the controls are redrawn, and
			// a paused track of this playlist starts the blink.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBarAndControls();
			
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this screen's playlist;
				// otherwise, when its playlist is the same as ours, the screen adopts the
				// service's instance so both share one object.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// Attach our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setRestartRequested(false);
				} else {
					// Adopt the service's playlist when it matches ours
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startOffset = 0;
						audioService.setRestartRequested(false);

						// Update the view
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}

				// A pending auto-play track is played now and consumed, or track 0 when only
				// autoPlayPending is set.
				if (autoPlayTrack >= 0) {
					Audio452648.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Audio452648.this.playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(Audio452648.this.getShuffleMode());
			updateRepeatIndicator(Audio452648.this.getRepeatMode());
			// The indicators are redrawn from the stored modes and the cache sync is started,
			// which now has the player service.
			startCacheSync();
		}
			
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The cache service is pointed at its data file and asked to load this screen's cache
			// data when absent, then the sync starts, which now has the cache service.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfAbsent("Audio452648_cache.dat");
			startCacheSync();
		}
			
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheControl is cleared with the binding flag when the cache service disconnects.
			cacheControl = null;
		}
	};
}
