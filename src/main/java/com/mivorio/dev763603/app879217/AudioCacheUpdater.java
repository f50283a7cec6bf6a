package com.mivorio.dev763603.app879217;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one
 * (ACTION_SET_DOWNLOADED: EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY, EXTRA_PATH): marks the item
 * downloaded in that file's map (the registered one, else the one stored in the file, else a new
 * one) and saves the map as AudioCacheSaver does. Broadcasts SAVED, ERROR or CANCELLED with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev763603.app879217.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev763603.app879217.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev763603.app879217.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev763603.app879217.extra.PATH";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", 0x452602);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped without a broadcast.
		if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		// Stays ERROR when the key or path is missing or empty; the map is then not written.
		String action = BROADCAST_ERROR;
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if(map == null)
			{
				File file = getFileStreamPath(fileName);
				// With no stored file a new empty map is used, and write() then creates the file.
				map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
			}
			if(key != null && key.length() > 0 && path != null && path.length() > 0)
			{
				// Path, downloaded flag and state are all set before the single write, so the file
				// never holds a partial update.
				map.setFilePath(key, path);
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.State.DOWNLOADED);
				action = write(fileName, map) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
			}
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent result = new Intent(action).putExtras(intent);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
