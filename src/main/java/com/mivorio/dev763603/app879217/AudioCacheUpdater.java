package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one
 * (ACTION_SET_DOWNLOADED: EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY, EXTRA_PATH): marks the item
 * downloaded in that file's map (the registered one, else the one stored in the file, else a new
 * one) and saves the map. Broadcasts SAVED, ERROR or CANCELLED with KEY and PATH, echoing AUTOPLAY
 * and AUTOPLAY_INTENT. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev763603.app879217.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev763603.app879217.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev763603.app879217.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev763603.app879217.extra.PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev763603.app879217.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev763603.app879217.extra.AUTOPLAY_INTENT";

	private static final int NOTIFICATION_ID = 0x452602;

	private final AtomicBoolean stopped = new AtomicBoolean();

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_ERROR;
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if(map == null)
			{
				File file = getFileStreamPath(fileName);
				if(file.exists())
				{
					try(InputStream in = new BufferedInputStream(new FileInputStream(file)))
					{
						map = AudioCacheMap.readFrom(in);
					}
				}
				else
				{
					map = new AudioCacheMap(null);
				}
			}
			if(key != null && key.length() > 0 && path != null && path.length() > 0)
			{
				map.setFilePath(key, path);
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.State.DOWNLOADED);
				action = AudioCacheSaver.write(this, fileName, map, stopped) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
			}
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
		result.putExtra(EXTRA_KEY, key);
		result.putExtra(EXTRA_PATH, path);
		result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if(autoPlayIntent != null) result.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy()
	{
		stopped.set(true);
		super.onDestroy();
	}
}
