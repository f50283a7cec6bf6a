/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, choosing the work by the intent's action string. Each step records its progress through
 * setStatus, which also writes the status to private shared preferences so the static helpers such
 * as isLoadingOrExpanding can read it without a running service. Results go out as local
 * broadcasts. The loaded or expanded playlist lives in a static field shared by every instance,
 * and expand and save act on that field, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread, so they can stop work that is already
 * running.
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

public class Audio452648_PlaylistManager extends IntentService 
{
    /**
     * Shared prefix of every action and broadcast name below, published through getActionPrefix so
     * receivers can build matching filters.
     */
    public static final String INTENT_ACTION_PREFIX = "com.mivorio.dev763603.app879217.Audio452648.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, so they never equal an action name.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev763603.app879217.PlaylistManager.";

    /**
     * Preferences file holding the single STATUS entry that setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev763603.app879217.Audio452648.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; volatile because the worker thread writes it while other threads read it through
     * getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can cancel the running load,
     * save or expansion from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The live value held by this instance; setStatus also writes it to preferences so the static
     * helpers can read it without a running service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; it is checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio452648_PlaylistManager() 
    {
        super("Audio452648_PlaylistManager");
    }
    
    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, whereas a load intent
     * without this extra gets the one-day default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio452648_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // no max age
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the load was cancelled, failed, was too old or the
     * file was missing; the status left behind tells the caller which, and a cancel leaves it
     * unchanged so onHandleIntent's cancel check decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Taken before the load, so the age below is measured from when the request began,
                // not from when reading finished.
                long loadStartTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    // Cancelled or errored
                    if (this.loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before the start
                // gives age 90000000, which is over the limit, so STALE. A timestamp after the
                // start gives a negative age and is also treated as stale; a max age of 0 skips
                // the test.
                long fileAge = loadStartTime - this.loader.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0L || fileAge > maxAgeMillis))
                {
                    // Older than max age, so discard
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the cancel, failure and age checks pass; FRESH
                // is recorded before AudioService is told.
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // Let service know we have loaded the playlist
                AudioService.onPlaylistLoaded(playlist);                
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, separate from other IO errors, so receivers
                // of PLAYLIST_NOT_LOADED can tell the cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                
            }
        }
        return playlist;
    }
    
    /**
     * Works from any ContextWrapper, such as an activity, because it reads only the persisted
     * value; with no stored entry it returns UNKNOWN. The stored string comes from name(), so
     * valueOf turns it back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultValue;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS, defaultValue.name()));            
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }
    
    /**
     * Lets other code install the playlist that later expand and save intents operate on, without
     * a load.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist =  playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast;
     * success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is recorded before writing so that onDestroy leaves this loader running instead
        // of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces this.loader, so a cancel from onStartCommand
        // now targets the save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null)
        {
            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }        
    }
    
    /**
     * Updates the live field and then persists it with commit, which writes synchronously, so a
     * readStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null) return;
        
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null)
        {
            editor.putString(PREFS_KEY_STATUS, newStatus.name());
            editor.commit();            
        }
    }
    
    /**
     * Sends the current status name as EXTRA_STATUS, so every caller sets the failing status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(broadcastIntent);        
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * The three helpers below compare the last persisted status, written by whichever instance ran
     * last.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    //----------------------------------------------------------
    // EVENT OVERRIDES
    //----------------------------------------------------------

    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Broadcasts stay inside the app process; receivers must register with
        // LocalBroadcastManager to get them.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() 
    {
        // A save in progress is allowed to finish; a pending or running load is cancelled by
        // setting its state, and a pending or running expansion is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.loader != null &&
                    (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }   
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in arrival order, so a load queued before
     * an expand completes first.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) 
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // already true while the request is validated.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the playlist must be at most one day old (86400000 ms).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel intent may arrive while loadPlaylist runs; the flag or the cancelled
                // loader state set by onStartCommand is checked here so no success broadcast
                // follows.
                if (this.cancelled || 
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    // Notify anyone that the playlist was loaded 
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before broadcasting, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Not found or not newer than max age
                    Intent broadcastIntent = new Intent();
                    // The status sent along is the one loadPlaylist left, such as NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion uses the same playlist even if the
                // static field changes.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // The four resource ids must all be supplied: an absent extra gives 0, for which
                // getStringArray throws Resources.NotFoundException.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descresourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Both the flag and a filename other than the empty string are needed; a null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(saveFilename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before expansion started stops here, before any resources
                // are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander starts from the playlist's id and name; the remaining
                        // metadata is copied onto it next so the built playlist keeps it.
                        this.expander = new Playlist.PlaylistExpander(playlistId, playlist.name);
                        if (this.expander != null)
                        {
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descs = res.getStringArray(descresourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            this.expander.description = playlist.description;
                            this.expander.folder = playlist.folder;
                            this.expander.author = playlist.author;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.category = playlist.category;
                            expandedPlaylist = this.expander.expand(
                                    files, 
                                    titles, 
                                    descs, 
                                    trackTypes).build();
                        }
                    }
                }
                // Catches a cancel from onStartCommand or onDestroy that arrived during expand or
                // build.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // EXPANDED is recorded before AudioService is told and before the broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Let service know we have expanded the playlist
                    AudioService.onPlaylistExpanded(playlist);                
                    
                    // Notify anyone that the playlist was expanded 
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // the save below and any receiver use it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast, so the status moves from EXPANDED through
                    // SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                    {
                        // Save the expanded playlist
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared at this moment; if none was loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is why a cancel
     * can reach the loader and expander of the intent currently running. The cancel intent is
     * still passed on to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;                
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }            
            // Stopping the service also triggers onDestroy, which cancels again but leaves a save
            // in progress alone.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
