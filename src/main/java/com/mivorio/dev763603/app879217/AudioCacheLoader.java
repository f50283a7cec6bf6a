package com.mivorio.dev763603.app879217;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map stored in the internal file EXTRA_FILENAME, registers it with
 * AudioCacheService.putCache under that name and broadcasts LOADED; FILE_NOT_FOUND when there is
 * no such file, ERROR when it cannot be read, CANCELLED when the service is stopped while reading.
 * Every reply carries the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public static final String BROADCAST_LOADED = "com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev763603.app879217.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev763603.app879217.extra.FILENAME";

	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent has no file name, so nothing is broadcast for it.
		if(intent == null) return;
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR is the default, so any exception below ends in an ERROR broadcast.
		String action = BROADCAST_ERROR;
		try
		{
			File file = getFileStreamPath(fileName);
			if(!file.exists())
			{
				action = BROADCAST_FILE_NOT_FOUND;
			}
			else
			{
				AudioCacheMap map = AudioCacheMap.readFrom(file);
				// Checked after the read, so a map read while the service was being stopped is
				// never registered.
				if(cancelled)
				{
					action = BROADCAST_CANCELLED;
				}
				else
				{
					AudioCacheService.putCache(fileName, map);
					action = BROADCAST_LOADED;
				}
			}
		}
		catch(IOException | RuntimeException e)
		{
			// A missing or bad name (getFileStreamPath rejects separators) or a damaged file
			e.printStackTrace();
		}
		// The request's extras are copied, so a receiver can tell which file the reply is about.
		Intent result = new Intent(action).putExtras(intent);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy()
	{
		// Set before super so a read still running in onHandleIntent ends with CANCELLED.
		cancelled = true;
		super.onDestroy();
	}
}
