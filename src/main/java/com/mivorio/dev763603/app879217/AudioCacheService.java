/*
 * Keeps a per-file map of audio download items (AudioCacheMap) for the app and drives work in
 * other services: saving and loading named cache files, starting and cancelling downloads, and
 * deleting downloaded files. Callers reach it through bound-service calls or start-command
 * actions. Four local broadcast receivers, registered in onCreate, take the outcomes from the
 * downloader, saver, loader and updater services. They update the live map and the shared fields
 * (currentFile, savingFile, loadingFile, pendingFiles, activeDownloads), and re-announce results
 * under AudioCache broadcast actions. A static registry keyed by file name holds map instances:
 * startSaving publishes the map there before the saver starts, and the loader receiver and
 * switchCache fetch maps from it by name. The service stays in the foreground from the first
 * started download until the count of running downloads drops back to zero, and then saves any
 * changes.
 */
package com.mivorio.dev763603.app879217;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers its broadcasts on the main thread, which is also where the
 * service callbacks run. So the receivers and the public methods below read and write the same
 * fields from a single thread.
 */
public class AudioCacheService extends Service
	implements AudioCacheControl
{
	/**
	 * Set in onCreate before any receiver is registered. Every outgoing AudioCache broadcast and
	 * all four incoming receivers go through this process-local manager.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Number of downloads started by download() whose outcome has not yet been counted. Each
	 * receiver that sees a pending URI finish decrements it and clamps it at zero. Reaching zero
	 * saves the live map if it changed and takes the service out of the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads in flight. The set is replaced by null rather than left empty once its
	 * last entry is removed, so every reader must handle null; isPending does this.
	 */
	private Set<String> pendingFiles;
	/**
	 * modifiedTime is stamped on each status change and on each merge load. savedTime is the start
	 * time of the last save the saver confirmed, and isModified compares the two.
	 */
	private long savedTime, modifiedTime;
	/**
	 * Name of the cache file the live map belongs to. It stays empty until setCurrentFile switches
	 * to a file, and each download is tagged with it so its broadcasts can be matched back to the
	 * right map.
	 */
	private String currentFile = "";
	/**
	 * A load waiting for the running save to finish. Every saver outcome (saved, cancelled or
	 * error) starts this load and then clears the field.
	 */
	private String queuedFile = "";
	/**
	 * Names of the save and the load in progress. They are used to drop duplicate requests and to
	 * ignore outcomes for other files, and are reset to empty when the matching outcome arrives or
	 * when the receivers are registered or unregistered.
	 */
	private String savingFile, loadingFile;
	/**
	 * Each of the four receivers is created and registered once in onCreate, and unregistered and
	 * set to null in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional extra callback. statusListener forwards each status change to it after sending the
	 * broadcast.
	 */
	private AudioCacheControl.CacheListener listener;

    /**
     * Handed to every map this service makes live, so that deletions carried out inside
     * AudioCacheMap come out of this service as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String filePath, boolean deleted)
        {
            if(deleted)
            {
                sendDeleted(key, filePath);
            }
            else
            {
                // The error broadcast carries the item key in FILE and a readable message naming
                // the path in ERROR_MESSAGE.
                sendErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The live map. It gets the delete listener here, and onCreate adds the status listener.
     * switchCache or a merging load can replace it with another instance, which then receives both
     * listeners.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Attached to whichever map is live. On each item state change it records the time and
	 * broadcasts STATUS_CHANGE with the state's enum name and the item key.
	 */
	private AudioCacheControl.CacheListener statusListener = new AudioCacheControl.CacheListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.State state)
		{
			// This stamp is what makes isModified true, so saveCurrentCache and ONLY_IF_CHANGED
			// saves write only after at least one change.
			modifiedTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// name() is called on the state directly, so a null state would throw here.
			broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(broadcastIntent);
			if(listener != null) listener.onStatusChanged(fromUri, state);
		}
	};

	/**
	 * Process-wide registry of maps keyed by cache file name, created on the first put. A
	 * ConcurrentHashMap rejects null keys and values, which putCache avoids by checking the name
	 * and removing the entry for a null map.
	 */
	static private Map<String, AudioCacheMap> caches;
	/**
	 * Publishes or withdraws a map under a file name. For example, putCache("a", map) stores it
	 * and putCache("a", null) removes "a". A null or empty name is ignored.
	 */
	public static void putCache(String fileName, AudioCacheMap cacheMap)
	{
		if(fileName == null || fileName.length() <= 0) return;
		if(caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if(caches == null) return;
	    if(cacheMap != null)
	    {
            caches.put(fileName, cacheMap);
        }
        else
        {
            caches.remove(fileName);
        }
	}

    /**
     * Returns null for an empty name, when nothing has been published yet, or when no map is
     * registered under the name. switchCache treats null as a sign to create a new map and load
     * the file.
     */
    public static AudioCacheMap getCache(String fileName)
	{
		if(fileName == null || fileName.length() <= 0 || caches == null) return null;
		return caches.get(fileName);
	}

    /**
     * Handles AudioCacheLoader outcomes for two kinds of load. Plain loads come from loadFile and
     * are matched against loadingFile and currentFile. MERGE_AND_DELETE loads come from
     * loadIfAbsent: their map is folded into the live one and their file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                if(fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        AudioCacheMap newC = getCache(fileName);
                        // The merge applies only to a file other than the current one, and only if
                        // the loader registered a map under its name.
                        if(!fileName.equals(currentFile) && newC != null)
                        {
                            // The loaded map becomes the live one. It takes both listeners and
                            // absorbs the old live map's entries through mergeFrom.
                            newC.deleteListener = deleteListener;
                            newC.statusListener = statusListener;
                            if(newC != cacheMap && cacheMap != null) newC.mergeFrom(cacheMap);
                            cacheMap = newC;
                            // Registered under the current file name rather than the loaded one,
                            // because the loaded file is deleted and its registry entry dropped
                            // just below.
                            putCache(currentFile, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The result of the delete is ignored.
                            File f = getFileStreamPath(fileName);
                            final String path = f.getAbsolutePath();
                            if(f.exists())
                            {
                                (new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleteFinished(boolean result){}
                                })).execute(path);

                            }
                            // The not-found flag stops loadIfAbsent from requesting this merge
                            // again once the file is gone.
                            markNotFound(AudioCacheService.this, fileName);
                            if(caches != null) caches.remove(fileName);
                            // The merge counts as a modification, so the next conditional save
                            // writes the merged map.
                            modifiedTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    }
                    else if(fileName.equals(currentFile))
                    {
                        // A plain load for the current file has finished. switchCache picks up the
                        // map now registered under this name and, because replace is true, merges
                        // the live map's entries into it.
                        switchCache(fileName, true);
                        if(fileName.equals(queuedFile)) queuedFile = "";
                        modifiedTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        loadingFile = "";
                    }
                    else if(fileName.equals(loadingFile)) loadingFile = "";
                }
            }
            else if("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if(fileName != null && fileName.equals(loadingFile))
                {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.MERGE_AND_DELETE", false);
                // A merge load whose file is missing is remembered as not found, so loadIfAbsent
                // skips it later. No error is broadcast for it.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if(fileName != null && fileName.equals(loadingFile))
                    {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
            else if("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are silent; only the awaited plain load reports an error.
                if(!mergeAndDelete)
                {
                    if(fileName != null && fileName.equals(loadingFile))
                    {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFile. Each of the three
     * outcomes clears savingFile and then starts the queued load if there is one, so that load
     * waits for the save before it to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile))
                {
                    // savedTime is the time the save started, so a status change made while it
                    // ran still leaves isModified true.
                    savedTime = intent.getLongExtra("com.mivorio.dev763603.app879217.extra.TIMESTAMP", 0);
                    // The outward SAVED broadcast goes out before savingFile is cleared and before
                    // the queued load starts.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // loadFile also clears queuedFile when the names match. Either way the field
                    // is empty afterwards.
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile))
                {
                    sendCancelled(fileName);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile))
                {
                    sendError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the live map under currentFile only when isModified is true. startSaving still drops
     * the request if currentFile is empty or that file is already saving. Called when the download
     * count drains and from onDestroy.
     */
    private void saveCurrentCache()
	{
        if(isModified())
        {
            startSaving(currentFile, cacheMap);
        }
	}

	/**
	 * Handles AudioCacheUpdater results. The downloader receiver starts the updater for downloads
	 * that finished while another cache file was current. This receiver fires the autoplay intent,
	 * reports DOWNLOADED and, if the URI is still pending, releases its count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
			    String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.KEY");
			    if(fromUri == null || fromUri.length() <= 0) return;
				String path = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.PATH");
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", false);
				// The autoplay intent is sent before the pending bookkeeping. A PendingIntent that
				// was already cancelled is ignored.
				if(autoPlay)
				{
					PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT");
					if(autoPlayIntent != null)
					{
						try
						{
							autoPlayIntent.send();
						}
						catch(PendingIntent.CanceledException e){}
					}
				}
				//Queued download
			    if(isPending(fromUri))
                {
                    if(pendingFiles != null)
                    {
                        pendingFiles.remove(fromUri);
                        if(pendingFiles.isEmpty()) pendingFiles = null;
                    }
                    sendDownloaded(fromUri, path);
                    --activeDownloads;
                    // The count is clamped at zero. Reaching zero saves the live map if it changed
                    // and leaves the foreground, with true removing the download notification.
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                else
                {
                    sendDownloaded(fromUri, path);
                }
			}
			else if("com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
                String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.KEY");
                if(fromUri == null || fromUri.length() <= 0) return;
                // A cancelled update only releases the pending count; nothing is broadcast for it.
                if(isPending(fromUri))
                {
                    if(pendingFiles != null)
                    {
                        pendingFiles.remove(fromUri);
                        if(pendingFiles.isEmpty()) pendingFiles = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
			}
			else if("com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.KEY");
                if(fromUri == null || fromUri.length() <= 0) return;
                // A failed update, like a cancelled one, only releases the pending count.
                if(isPending(fromUri))
                {
                    if(pendingFiles != null)
                    {
                        pendingFiles.remove(fromUri);
                        if(pendingFiles.isEmpty()) pendingFiles = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. Each download carries the name of the cache file that was
	 * current when it started, and isCurrent tells whether that file is still current. Events for
	 * the current file, or for URIs the live map holds, update the map. Finished downloads for
	 * other files are also passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.AUDIO_CACHE_FILENAME");
			// A missing file name makes isCurrent false, so the event is then matched only through
			// the live map's contents.
			boolean isCurrent = (fileName != null && fileName.equals(currentFile));
			//Downloading notification
			if("com.mivorio.dev763603.app879217.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) return;
				// Besides updating the item, this records the URI as pending. ArraySet ignores a
				// URI that download() already added.
				if(isCurrent || cacheMap.contains(fromUri))
				{
				    String path = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    addPending(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
			}
			//Downloaded notification
			if("com.mivorio.dev763603.app879217.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
			    String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
		        if(fromUri == null || fromUri.length() <= 0) return;
                if(isCurrent || cacheMap.contains(fromUri))
                {
                	String path = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.TO_PATH");
                    // Both the downloaded flag and the DOWNLOADED state are set, so the item reads
                    // as downloaded whichever one a caller checks.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                    //Execute autoplay intent
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", false);
                    if(autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            } catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    //Queued download
                    boolean isPending = (isCurrent || isPending(fromUri));
                    if(pendingFiles != null)
                    {
                        pendingFiles.remove(fromUri);
                        if(pendingFiles.isEmpty()) pendingFiles = null;
                    }
                    // DOWNLOADED is broadcast before the count drops, so listeners receive it
                    // ahead of any save that reaching zero triggers.
                    sendDownloaded(fromUri, path);
                    if(isPending)
                    {
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                //Download for another cache file: let the updater record it there
                if(!isCurrent)
                {
                	String path = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.TO_PATH");
                	// All three values are required. The updater receives the full original extras
                	// plus the file name, key and path under the extra names the updater receiver
                	// reads back.
                	if(fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0)
					{
						Intent updateIntent = new Intent("com.mivorio.dev763603.app879217.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null) updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUDIO_CACHE_FILENAME", fileName);
						updateIntent.putExtra("com.mivorio.dev763603.app879217.extra.KEY", fromUri);
						updateIntent.putExtra("com.mivorio.dev763603.app879217.extra.PATH", path);
						// ContextCompat.startForegroundService uses startForegroundService on
						// Android 8 and later and plain startService before that.
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
                }
			}
			//Progress notification
			else if("com.mivorio.dev763603.app879217.FileDownloader.broadcast.PROGRESS".equals(action))
			{
                String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                if(isCurrent || cacheMap.contains(fromUri))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev763603.app879217.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev763603.app879217.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.TO_PATH");
                    String text = "";
                    if(path != null)
                    {
                        text = path;
                        // Keeps only the last path segment as the notification text; for example,
                        // /files/cache/a.mp3 becomes a.mp3. A path with no separator is shown
                        // whole.
                        int index = text.lastIndexOf('/');
                        if(index < 0) index = text.lastIndexOf('\\');
                        if(index >= 0) text = text.substring(index + 1);
                    }
                    // The byte counts are narrowed to int. The shared builder is reused, so the
                    // title and flags stay the same and only the text and progress change.
                    Notification notification = getNotificationBuilder().setContentText(text).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posting with the same id that startForeground used updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
			}
			//Cancelled Notification
			else if("com.mivorio.dev763603.app879217.FileDownloader.broadcast.CANCELLED".equals(action))
			{
                String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                // The state is updated only for items of the current file or the live map, but the
                // pending count below is released regardless.
                if(isCurrent || cacheMap.contains(fromUri)) cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                // A download started for a cache file since left is still counted down here.
                boolean isPending = (isCurrent || isPending(fromUri));
				//Queued download
				if(isPending)
				{
					if(pendingFiles != null)
					{
						pendingFiles.remove(fromUri);
						if(pendingFiles.isEmpty()) pendingFiles = null;
					}
					--activeDownloads;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			//Error notification
			else if("com.mivorio.dev763603.app879217.FileDownloader.broadcast.ERROR".equals(action))
			{
                String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                if(isCurrent || cacheMap.contains(fromUri))
                {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded in the FILE extra. Without one,
                    // the generic error with an empty FILE extra is sent.
                    if(message != null && message.length() > 0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        sendError();
                    }
                }
                // A download started for a cache file since left is still counted down here.
                boolean isPending = (isCurrent || isPending(fromUri));
				if(isPending)
				{
					if(pendingFiles != null)
					{
						pendingFiles.remove(fromUri);
						if(pendingFiles.isEmpty()) pendingFiles = null;
					}
					--activeDownloads;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Creates the set on first use. The receivers set it back to null when they empty it.
	 */
	private void addPending(String fromUri)
	{
		if(pendingFiles == null) pendingFiles = new ArraySet<>();
		pendingFiles.add(fromUri);
	}

	/**
	 * Returns false for a null URI or while no download is pending.
	 */
	final boolean isPending(String fromUri)
	{
		return pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri);
	}

	/**
	 * Built once and reused for the foreground notification and every progress update. Its channel
	 * id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
		// is running.
		String action = intent.getAction();
		//Start service call
		if(action.equals("com.mivorio.dev763603.app879217.AudioCache.action.START")){}
			//Save Cache
		else if(action.equals("com.mivorio.dev763603.app879217.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
			// A missing name falls back to the current file. If both are empty, startSaving
			// ignores the request.
			if(fileName == null || fileName.length() == 0)
			{
				if(currentFile != null && currentFile.length() > 0) fileName = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, nothing is saved unless a status change happened after the
			// start of the last completed save.
			if(onlyIfChanged)
			{
                if(isModified()) saveCache(fileName);
			}
			else
			{
				saveCache(fileName);
			}
		}
		//Load Cache
		else if(action.equals("com.mivorio.dev763603.app879217.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
			{
				// Same fallback as for saving. loadFile then ignores an empty name or a file that
				// is already loading.
				if(currentFile != null && currentFile.length() > 0) fileName = currentFile;
			}
			loadFile(fileName);
		}
		//Download file
		else if(action.equals("com.mivorio.dev763603.app879217.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT");
			// The result of download() is not reported back to the caller of this command.
			download(fromUri, overwrite, autoPlay, autoPlayIntent);
		}
		//Delete cached file
		else if(action.equals("com.mivorio.dev763603.app879217.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev763603.app879217.extra.FROM_URI");
			deleteCached(fromUri);
		}
		else if(action.equals("com.mivorio.dev763603.app879217.AudioCache.action.SET_ITEM")){}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start requests arrive.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager and CachePrefs are set up before any receiver is registered, so
		// nothing here can use them uninitialised.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		CachePrefs.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android 8 and later, a notification needs its channel, so the channel is created here
		// before any download calls startForeground.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        // A missing map, or the shared AudioCacheMap.EMPTY, is replaced with a fresh map before
        // the status listener is attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev763603.app879217.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev763603.app879217.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev763603.app879217.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev763603.app879217.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev763603.app879217.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as an empty string rather than null, which startSaving and the
                // saver receiver compare against.
                savingFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile gets the same empty start value for loadFile and the loader
                // receiver.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed first, so no late broadcast reaches a map that is about to be
		// detached.
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A pending change is saved here; startSaving publishes the map in the registry before
		// starting the saver. Only after that are the listeners removed and the field cleared.
		saveCurrentCache();
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

    /**
     * Makes fileName current. If no map is registered for it, an empty map with both listeners is
     * registered and a load is started. Otherwise the registered map takes the listeners, absorbs
     * the old live map's entries when replace is true, and becomes live.
     */
    private void switchCache(String fileName, boolean replace)
    {
        AudioCacheMap newC = getCache(fileName);
        if(newC == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            newC.deleteListener = deleteListener;
            newC.statusListener = statusListener;
            if(replace && cacheMap != null && newC != cacheMap) newC.mergeFrom(cacheMap);
            cacheMap = newC;
        }
        // currentFile changes in both branches, after the map, so the loadFile call above sees the
        // old name.
        currentFile = fileName;
    }

    /**
     * Persists a notfound_ flag for the name in the service's private preferences. apply() writes
     * to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
    	if(fileName == null || fileName.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Starts a merge load unless the name is empty, flagged as not found, or already current.
	 * loadingFile is not set, so several merge loads can run at once, and their LOADED replies
	 * merge into the live map.
	 */
	public final void loadIfAbsent(String fileName)
	{
		if(fileName.length() <= 0) return;
		boolean notFound = false;
		if(fileName.length() > 0)
		{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) notFound = prefs.getBoolean("notfound_" + fileName, false);
		}
		if(notFound) return;
		if(fileName.equals(currentFile)) return;
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILENAME", fileName);
		loaderIntent.putExtra("com.mivorio.dev763603.app879217.extra.MERGE_AND_DELETE", true);
		startService(loaderIntent);
	}

	//==Interface Implementation=========================================

	public final void setCurrentFile(String fileName)
	{
		// fileName must not be null. Leaving a named file first registers and saves its map, then
		// switches without merging. The first switch away from the empty name instead merges the
		// unnamed map into the target.
		if(fileName.length() <= 0) return;
		if(cacheMap != null)
		{
			if(fileName.equals(currentFile)) return;
			if(currentFile == null || currentFile.length() <= 0)
			{
				switchCache(fileName, true);
				return;
			}
            putCache(currentFile, cacheMap);
			saveCache(currentFile);
		}
        // When cacheMap is null, nothing is saved and the service only switches.
        switchCache(fileName, false);
	}

	/**
	 * Example: a save starts at 1000 and is confirmed, so savedTime is 1000. A status change at
	 * 1200 sets modifiedTime to 1200, and the cache stays modified until a save started after 1200
	 * is confirmed.
	 */
	private boolean isModified()
	{
		// The cache counts as modified only when a status change happened after the start of the
		// last completed save. Equal times count as unmodified.
		return (modifiedTime > savedTime);
	}

	private void saveCache(String fileName)
	{
        // Saves the live map under the given name, even when that name is not currentFile.
        startSaving(fileName, cacheMap);
    }
	
	/**
	 * Registers the map under the name, starts AudioCacheSaver and records savingFile. A second
	 * request for the file already saving is dropped. A save of another file overwrites
	 * savingFile, so the saver receiver then matches only the latest save.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName == null || fileName.length() <= 0) return;
        if(cacheMap == null) return;
        if(fileName.equals(savingFile)) return;
        Intent saverService = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cacheMap);
        saverService.putExtra("com.mivorio.dev763603.app879217.extra.FILENAME", fileName);
        // This start time comes back as the SAVED TIMESTAMP extra and becomes savedTime.
        saverService.putExtra("com.mivorio.dev763603.app879217.extra.TIMESTAMP", System.currentTimeMillis());
        savingFile = fileName;
        ContextCompat.startForegroundService(this, saverService);
    }

	/**
	 * Starts a plain load and records it in loadingFile. A repeated request for the same file is
	 * dropped until an outcome clears loadingFile.
	 */
	final void loadFile(String fileName)
	{
		if(fileName == null || fileName.length() <= 0) return;
		if(fileName.equals(loadingFile)) return;
        {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILENAME", fileName);
			loadingFile = fileName;
			startService(loaderIntent);
			if(fileName.equals(queuedFile)) queuedFile = "";
		}
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // A URI already downloading returns true at once without starting a second download.
        if(isPending(fromUri)) return true;
        if(cacheMap == null) return false;
        if(fromUri == null || fromUri.length() <= 0) return false;
        // Returns true when the URI is already cached and its file still exists: the item is set
        // to READY and ALREADY_IN_CACHE is broadcast. A cached entry whose file is gone falls
        // through and is downloaded again.
        if(!overwrite)
        {
            if(cacheMap.isCached(fromUri))
            {
                String path = cacheMap.getFilePath(fromUri);
                if((new File(path)).exists())
                {
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
        }
        // With caching disabled, nothing is queued.
        if(!CachePrefs.isCacheEnabled()) return false;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter goes up and the service enters the foreground only for a download that is
        // started. Each later decrement in the receivers assumes one matching increment from here.
        ++activeDownloads;
        // startForeground runs for every started download, refreshing the same notification id.
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setState(fromUri, CacheItem.State.QUEUED);
        (new File(cacheMap.getDirectory())).mkdirs();
        String path = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", fromUri);
        String toPath = cacheMap.getFilePath(fromUri);
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.TO_PATH", toPath);
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY", autoPlay);
        // Tagging the download with currentFile lets the downloader receiver tell whether its
        // result still belongs to the live map.
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoPlayIntent != null) downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT", autoPlayIntent);
        downloadIntent.putExtra("com.mivorio.dev763603.app879217.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev763603.app879217.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(downloadIntent);
        // From here on, isPending makes repeated calls for this URI return true.
        addPending(fromUri);
        return true;
    }

	/**
	 * Sends CANCEL only for items in QUEUED or DOWNLOADING. The outcome arrives later as a
	 * CANCELLED broadcast, which the downloader receiver handles.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cacheMap == null) return;
		if(fromUri == null || fromUri.length() <= 0) return;
		CacheItem.State state = cacheMap.getState(fromUri);
		if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
		{
			Intent cancelIntent = new Intent("com.mivorio.dev763603.app879217.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("com.mivorio.dev763603.app879217.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.mivorio.dev763603.app879217.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(cancelIntent);
		}
	}

    /**
     * Returns false when there is no map, no URI, caching is disabled or the item is not cached.
     * Otherwise it returns true before the asynchronous delete reports back.
     */
    public final boolean deleteCached(final String fromUri)
    {
        if(cacheMap == null) return false;
        if(fromUri == null || fromUri.length() <= 0) return false;
        if(!CachePrefs.isCacheEnabled()) return false;
        if(cacheMap.isCached(fromUri))
        {
            final String path = cacheMap.getFilePath(fromUri);
            // An entry with an empty path counts as done and nothing is changed.
            if(path == null || path.length() <= 0) return true;
            if((new File(path)).exists())
            {
                // The map is held here: the service may be destroyed (cacheMap null) before the delete reports back.
                final AudioCacheMap map = cacheMap;
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onDeleteFinished(boolean result)
                    {
                        // On success the downloaded flag is cleared and the item goes back to
                        // READY before DELETED is broadcast.
                        if(result)
                        {
                            map.setDownloaded(fromUri, false);
                            map.setState(fromUri, CacheItem.State.READY);
                            sendDeleted(fromUri, path);
                        }
                        else
                        {
                            sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                })).execute(path);
            }
            else
            {
                // A file that is already missing only resets the flag and state; no broadcast is
                // sent.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.State.READY);
            }
            return true;
        }
        return false;
    }

	public final CacheItem getItem(String fromUri)
	{
		// After onDestroy has cleared the map, CacheItem.empty() is returned instead of null.
		if(cacheMap != null) return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean containsItem(String fromUri)
	{
		boolean result = false;
		// Returns false when there is no live map.
		if(cacheMap != null) result = cacheMap.contains(fromUri);
		return result;
	}

	public final boolean downloadDefault(String fromUri)
	{
		// Downloads without overwrite or autoplay.
		return download(fromUri, false, false, null);
	}

	public final boolean isItemCached(String fromUri)
	{
		boolean result = false;
		if(cacheMap != null) result = cacheMap.isCached(fromUri);
		return result;
	}

    public final String getFilePath(String fromUri)
    {
        String result = "";
        // Returns an empty string when there is no live map.
        if(cacheMap != null) result = cacheMap.getFilePath(fromUri);
        return result;
    }

	public final void setItemFlag(String fromUri, boolean flag)
	{
		// This setter and the two below do nothing once onDestroy has cleared the map.
		if(cacheMap != null) cacheMap.setDownloaded(fromUri, flag);
	}

	public final void setItemState(String fromUri, CacheItem.State state)
	{
		if(cacheMap != null) cacheMap.setState(fromUri, state);
	}

	public final void setItemProgress(String fromUri, int progress)
	{
		if(cacheMap != null) cacheMap.setProgress(fromUri, progress);
	}

	//==Broadcast send methods===========================================

	final void sendLoaded(String fileName)
	{
		// Each outgoing event carries the DEFAULT category. An IntentFilter matches only if it
		// lists every category of the intent, which is why each filter in onCreate adds DEFAULT.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    final void sendCancelled(String fileName)
    {
        // Reports a cancelled load or save under the file name.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendError()
    {
        // Generic error with an empty FILE extra and no message, unlike sendErrorFor.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendErrorFor(String fileUri, String message)
    {
        // FILE carries the item key and ERROR_MESSAGE carries the readable text.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDownloaded(String fromUri, String path)
    {
        // Sent both by the downloader receiver and by the updater receiver, with the URI and the
        // saved file path.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDeleted(String fromUri, String path)
    {
        // Sent after a successful delete, whether the delete was started by deleteCached or
        // reported by the map's delete listener.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev763603.app879217.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev763603.app879217.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
