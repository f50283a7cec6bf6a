/*
 * Loads a playlist file that is not older than a given age, expands the cached playlist from
 * string-array resources, and saves the cached playlist, reporting each outcome through local
 * broadcasts. Work intents are queued and run one at a time on the IntentService worker thread in
 * onHandleIntent. A cancel intent is acted on at once on the main thread in onStartCommand, which
 * sets the cancelled flag and cancels the current loader or expander; the volatile fields carry
 * this across the two threads. Expand and save work on the playlist held in a static cache, so a
 * successful load or a setCachedPlaylist call must come first. Each step records a PlaylistStatus
 * in a field, which broadcasts carry, and in SharedPreferences, which the static status helpers
 * read from any context.
 */
package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles all playlist maintenance like loading, saving & expanding.
 */
public class Audio452645_PlaylistManager extends IntentService {
    // Actions this service will handle
    private static final String ACTION_SAVE = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.action.SAVE";
    /**
     * Every ACTION_ and BROADCAST_ string starts with getActionPrefix(), and intents are matched
     * with equals, so each string must stay exact.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.action.CANCEL";

    // Broadcast intents that will be issued by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no playlist and no cancellation; its status extra carries the
     * reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Covers bad input, cancellation and failed expand or save; receivers read EXTRA_STATUS to
     * tell these apart, and the filename and playlist ID extras may be absent.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.broadcast.ERROR";

    // Parameters that could be specified for the service
    private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME";
    /**
     * When the extra is absent the age limit is one day; zero or less skips the age test.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app879217.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras name the string arrays read during expansion and default to 0;
     * Resources.getStringArray throws Resources.NotFoundException for an ID that is not a string
     * array, 0 included.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty, and that filename is then the save target.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app879217.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev763603.app879217.PlaylistManager.extra.STATUS";

    /**
     * Replaced for every load and save on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel it; volatile so those reads see the current object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status, used when building broadcasts; setStatus also persists
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent; onHandleIntent checks it and reports CANCELLED_LOADING or
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    // Last loaded or expanded playlist
    private static volatile Playlist cachedPlaylist;

    // Shared preferences used to persist the status
    private static final String SHARED_PREFS = "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager";
    // Preference key for status value
    private static final String STATUS_PREF = "STATUS";

    /**
     * The EXTRA_ keys and SHARED_PREFS do not start with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev763603.app879217.Audio452645.PlaylistManager.";
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio452645_PlaylistManager() {
        super("Audio452645_PlaylistManager");
    }


    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age test, so a file of any age is read;
        // without the extra the one-day default would apply.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452645_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Fetched once, because every result and error is sent through it; local broadcasts stay
     * inside this app's process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, including after a cancel. A running or
     * pending load is stopped by setting its state directly. A load started for saving is left
     * alone. Any running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        // Do not cancel a save as we want it to complete
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here because onHandleIntent runs queued intents one after another and
     * would reach it only after the current work ends. The intent still goes to super, so it is
     * queued and later ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles all intents for loading, saving or expanding a playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch first persists a starting status, so callers polling isLoading or isSaving
        // see the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Both a null and an empty filename fail with ERROR_LOADING; for null,
                // broadcastError leaves out the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Now ready to initiate new loading
                final Playlist result = loadPlaylist(filename, maxAge);
                // A cancelled loader here counts as cancelled loading, matching the check in
                // loadPlaylist that stops on a cancelled or failed loader.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (result == null) {
                    // The status that loadPlaylist set explains the outcome. For example, with the
                    // one-day default, a file stamped two days ago gives an age of 172800000,
                    // which is over 86400000, so the status is STALE.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                } else {
                    if (result != null) {
                        // Broadcast our results
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Cached before broadcasting, so a receiver that calls getCachedPlaylist
                        // or sends an expand or save already finds this playlist.
                        cachedPlaylist = result;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a cached playlist; with none it fails with ERROR_EXPANDING and
                // sends no filename or ID.
                Playlist playlist = cachedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this empty test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expanded broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                Resources res = null;
                // A cancel that arrived before this point stops the work before any expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (res = getResources()) != null) {
                    // Now ready to initiate new expanding
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copy the metadata and folder of the source playlist
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.category = playlist.category;
                        expander.folder = playlist.folder;
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation is checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if it produced no result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // EXPANDED is persisted and AudioService is called before the broadcast; the
                    // expanded result then replaces the cached source playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (result != null) {
                        // Broadcast our results
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedPlaylist = result;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // The save runs in the same worker turn, so its saved or error broadcast
                    // follows the expanded one.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is cached; a null cache or a null or empty filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = cachedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file unless it is older than maxAge
     * milliseconds (a maxAge of 0 or less accepts any age).
     *
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader goes into the field before load(), so a cancel can reach it. load() sets the
        // timestamp and the cancelled or failed state, and readPlaylist runs only when the age
        // test passes.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the time the load itself takes is not added to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is cancelled but not failed leaves the status at LOADING;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or failed
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check age of the file
                    long age = (now - loader.timestamp);
                    // With maxAge 86400000, a timestamp 90000000 ms old gives STALE. A timestamp
                    // in the future gives a negative age and is also STALE. A maxAge of 0 skips
                    // this test.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old, give up
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Age looks good, now load the file
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass to service
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check for errors first
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save results
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist, while the status
            // reads SAVING, so onDestroy leaves it running. Success returns early after SAVED and
            // its broadcast. Bad input or an IOException falls through to ERROR_SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Could not create loader
                return;
            }
            try {
                // Save playlist to cache location
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast our results
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // If we have got here then there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Use this to set the status of the manager
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcasts built right after carry the new status. commit()
        // writes synchronously, so a later getStatus from another component returns the new value.
        status = newStatus;
        // Save the status now
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) {
            return;
        }
        editor.putString(STATUS_PREF, newStatus.name());
        editor.commit();
    }

    /**
     * Broadcasts the error to any listeners
     *
     * @param filename
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends the status current at the moment of the call, so callers set it first.
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Reads the persisted status of the manager
     *
     * @param context
     * @return the persisted status or UNKNOWN
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored; otherwise the stored text is a name
        // written by setStatus, which valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Set defaults if we cannot find them
        if (sharedPref == null || !sharedPref.contains(STATUS_PREF)) {
            return status;
        }
        status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The cache is static, so it outlives a single service instance; expand and save read it at
     * the moment they run.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * @param context
     * @return true if we are expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component without a service instance.
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param context
     * @return true if we are loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and also as saving in isSaving.
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param context
     * @return true if we are saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
}
