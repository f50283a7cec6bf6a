/*
 * Runs playlist requests one at a time on the IntentService worker thread. A load reads a playlist
 * file, an expand rebuilds the current playlist from string-array resources, and a save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static query helpers can report the state without binding to
 * the service. The static currentPlaylist is shared: a successful load or expand replaces it, and
 * expand and save read it, so one of those must have set it first. Results go out as local
 * broadcasts, and a cancel arrives through onStartCommand and flags whichever loader or expander
 * is in flight.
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

/**
 * An IntentService manager for playlists, dealing with loading, metadata expansion, and saving.
 */
public class Audio452650_PlaylistManager extends IntentService
{
    // Requests
    private static final String ACTION_LOAD = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.action.CANCEL";
    /**
     * Extra keys lack the Audio452650 segment that the action and broadcast names carry, so the
     * prefix returned by getPrefix matches actions and broadcasts but not these extras.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev763603.app879217.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app879217.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch, and ignored there when the filename extra is the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app879217.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * NOT_LOADED is sent when a load got under way but produced no playlist (NOT_FOUND, STALE or
     * ERROR_LOADING); ERROR covers an empty filename, cancels, and expand or save failures.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.broadcast.ERROR";
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev763603.app879217.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app879217.PlaylistManager.extra.PLAYLIST_ID";

    // Saved state
    private static final String PREFERENCES_ID = "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager";
    /**
     * Holds the name of the last status passed to setStatus; readStatus parses it back with
     * valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    // Latest status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Workers of the request being handled
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelRequested = false;

    /**
     * Static, so the static getter and setter reach it without a service instance, and it outlives
     * any single instance within the process.
     */
    private static volatile Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate; every broadcast sent below relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylistFile applies it only when
     * the age is positive; an intent built elsewhere without this extra gets the one-day default
     * from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452650_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist or null; on null the status tells why: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING after a cancel. On success FRESH is set before AudioService
     * is notified.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader(); // Kept in a field so that a cancel request can reach it
        if (loader == null) {
            return playlist;
        }

        try
        {
            // The clock is read before load runs, so time spent opening the file is not counted
            // toward its age.
            long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);
            // A cancelled or failed open returns null; a failure sets ERROR_LOADING, a cancel
            // leaves LOADING. onHandleIntent then reports the cancel, or sends PLAYLIST_NOT_LOADED
            // for a failure.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // A positive maximum age rejects files that are too old or dated in the future
            long millisecondsSinceCreation = currentTimeMillis - loader.timestamp;
            // Example with the one-day default 86,400,000: a timestamp 90,000,000 ms old gives
            // 90,000,000 > 86,400,000, so STALE; a timestamp 1,000 ms ahead gives -1,000 < 0, also
            // STALE; with a max age of 0 neither test runs.
            if ((maxAgeMilliseconds > 0) && ((millisecondsSinceCreation < 0) || (millisecondsSinceCreation > maxAgeMilliseconds)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Reached only after the age check passes, so a stale file is never handed to
            // readPlaylist.
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            readStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * The shared prefix of every action and broadcast name, letting receivers match them by
     * prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev763603.app879217.Audio452650.PlaylistManager.";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio452650_PlaylistManager() {
        super("Audio452650_PlaylistManager");
    }

    /**
     * Sets the playlist that later expand and save requests read, with no status change and no
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The do/while(false) lets each failed check break to the single failure path: a null playlist
     * or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast with that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        do {
            if (playlist == null) {
                break;
            }

            if ((filename == null) || "".equals(filename)) {
                break;
            }

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field like a loading loader; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                success = true;
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        } while (false);

        if (success) {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is read from the field at send time, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current Playlist.
     *
     * @return the current Playlist as maintained after loading/expanding it by this service
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper provides access to SharedPreferences. This method can be fooled to
     *                       forever report expanding-state if in fact the service crashed while in
     *                       that state, due to the preference being set and never reset because of
     *                       the crash.
     * @return true if this service's status is EXPANDING at the time of the query, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other query helpers, this reads the persisted value, so it reflects the last
     * setStatus in this process, not a live check of the worker.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not touched; otherwise a running or pending
        // loader is marked CANCELLED by writing its state field directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dequeue next PlaylistManager request, and run it.
     *
     * @param intent contains the operation to perform and the minimum info needed to perform it
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no action to dispatch, and the status is left unchanged.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so queries report LOADING for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24 × 60 × 60 × 1,000 = 86,400,000 ms (one day), used only when the
            // extra is absent; createLoadIntent always sets 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24L * 60L * 60L * 1_000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylistFile(filename, maxAgeMilliseconds);

            // Checked after loading returns, so a cancel that arrives during the load discards the
            // playlist even if it was read and AudioService was told: the status becomes
            // CANCELLED_LOADING and currentPlaylist keeps its old value.
            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the current one
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename); // Handy for broadcastIntent listeners to know
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                    // The status extra lets receivers tell STALE apart from NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Work on the current playlist
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // Kept because playlist is reassigned to the expanded result: AudioService is told
                // about the original, while currentPlaylist takes the new one.
                final Playlist originalPlaylist = playlist;
                String playlistId = playlist.id;

                // Get resource IDs
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save after expanding. A null filename does not,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                            // Create an expander
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // All four arrays are read before the expander is filled, and they go
                            // to expand in the order files, titles, descriptions, types.
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResID);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            expander.folder = playlist.folder;

                            // The expander carries over the id, name, description, author, image,
                            // category and folder, so the expanded playlist keeps the same id as the one
                            // it replaces.
                            playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Checked after expand returns: a cancel during expansion gives
                // CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // EXPANDED is set before the optional save, which then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Reached when expand runs before any load or setCurrentPlaylist; the ERROR
                // broadcast then carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; the save uses whatever
            // currentPlaylist holds when this request is dequeued.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, so a cancel
     * reaches the loader or expander in flight instead of waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The loader is cancelled by setting its state, the expander through cancel(); the
                // load and expand branches test these after their work returns.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service at once, without waiting for the queue to drain: the
                // requests still queued are dropped, and onDestroy cancels any loader or expander
                // that is still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still handed on to IntentService, so it is queued (and dropped
        // with the rest when the service stops); onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
