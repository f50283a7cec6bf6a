/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * CANCEL is acted on in onStartCommand on the main thread, so it can interrupt work already
 * running. Each step writes a PlaylistStatus to SharedPreferences, which lets other components
 * poll it through the static getStatus helpers. The loaded or expanded playlist is held in a
 * static field shared by all callers. Outcomes are reported as LocalBroadcastManager broadcasts
 * that carry the filename, playlist id or status.
 */
package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452633_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = 
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.broadcast.ERROR";
	
	// Broadcast extras
	public static final String EXTRA_STATUS =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.PLAYLIST_ID";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * This field is static, so it outlives any single service instance. It is replaced only after
	 * a successful load or expand, or through setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * The loader and expander are fields, not locals, so that onStartCommand and onDestroy can
	 * cancel them while onHandleIntent is still running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only the CANCEL action sets this flag, and nothing here clears it. It stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio452633_PlaylistManager() {
		super("Audio452633_PlaylistManager");
	}
	
	// SAVE action
	public static final String ACTION_SAVE_PLAYLIST = 
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.action.SAVE";
	
	// Save playlist intent extras
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME";

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	// CANCEL action
	public static final String ACTION_CANCEL_PLAYLIST = 
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.action.CANCEL";

	// LOAD action - de-serialise a Playlist from internal storage
	public static final String ACTION_LOAD_PLAYLIST = 
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.action.LOAD";
	
	// Load playlist intent extras
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The maximum age is set to 0 because loadPlaylist only checks staleness when maxAge > 0.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio452633_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero accepts a playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		
		try {
			// The time is taken before loading, so age is measured from when the request started.
			final long time = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} else {
				// Example: maxAge 86,400,000 and a timestamp two days old give an age of
				// 172,800,000, which is STALE, so the method returns null. A negative age, meaning
				// a timestamp in the future, is also STALE.
				final long age = time - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Playlist was historic or too stale (age in milliseconds)
					setStatus(PlaylistStatus.STALE);
				} else {
					// Read successful
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for cancellation
					// and before it assigns currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	public static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// EXPAND action
	public static final String ACTION_EXPAND_PLAYLIST = 
			"com.mivorio.dev763603.app879217.Audio452633.PlaylistManager.action.EXPAND";
	
	// Expand playlist intent extras
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev763603.app879217.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading because it also produces a new current playlist.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus s = getStatus(cw);
		// EXPANDING counts as saving because expansion may save its result afterwards.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename skips the save and ends in ERROR_SAVING with an error broadcast. An
	 * IOException reaches the same ending.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Playlist is valid
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSaved = new Intent();
				playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(Audio452633_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString(PREFS_STATUS, status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so every caller sets the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Audio452633_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(Audio452633_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(Audio452633_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish. Loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default one-day limit applies only when the extra is absent. createLoadIntent
			// always supplies 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		
			final Playlist newPlaylist = loadPlaylist(filename, maxAge);
			
			// A cancel discards even a successfully read playlist. currentPlaylist stays unchanged
			// and an error is broadcast instead.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (newPlaylist == null) {
				final Intent loadFailed = new Intent();
				loadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, lets
				// receivers tell why nothing was loaded.
				loadFailed.putExtra(Audio452633_PlaylistManager.EXTRA_STATUS, status.name());
				loadFailed.putExtra(Audio452633_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadFailed);
			} else {
				if (newPlaylist != null) {
					final Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist is assigned before the broadcast, so a receiver calling
					// getCurrentPlaylist sees it.
					currentPlaylist = newPlaylist;
					playlistLoaded.putExtra(Audio452633_PlaylistManager.EXTRA_FILENAME, filename);
					playlistLoaded.putExtra(Audio452633_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			Playlist derivedPlaylist = null;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// A snapshot of the static field keeps the source fixed even if setCurrentPlaylist is
			// called during the expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourceId = sourcePlaylist.id;

			// Each id defaults to 0, which is not a valid resource, so getStringArray would throw
			// Resources.NotFoundException. Callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test. With the flag set it reaches savePlaylist,
			// which rejects it with ERROR_SAVING.
			final boolean saveAfterExpansion = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				final Resources res = getResources();
				if (sourcePlaylist != null && res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] types = res.getStringArray(trackTypesResId);
						// The derived playlist takes its metadata from the source; only the tracks
						// come from the resource arrays.
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.category = sourcePlaylist.category;
						expander.folder = sourcePlaylist.folder;
						derivedPlaylist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// If no expander was built, derivedPlaylist is null and the result is ERROR_EXPANDING.
			if (expander == null || !expander.isCancelled()) {
				if (derivedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, before currentPlaylist is
					// switched to the derived one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					if (derivedPlaylist != null) {
						final Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = derivedPlaylist;
						playlistExpanded.putExtra(Audio452633_PlaylistManager.EXTRA_PLAYLIST_ID, derivedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					// The save runs in the same worker call, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpansion) {
						savePlaylist(derivedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist sets SAVING again, then records the outcome.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if  (intent != null) {
			
			final String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so cancellation reaches
			// running work at once instead of waiting behind queued intents. stopSelf then ends
			// the service, which also triggers onDestroy's cancellation.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				// Cancel loading or expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
