package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache settings, read from the default SharedPreferences: whether tracks are cached at
 * all (KEY_CACHE_ENABLED) and whether queued downloads are started (KEY_QUEUE_ENABLED). With no
 * setting stored, both are on. AudioCacheService calls init(Context) in onCreate; the screens
 * read the settings once the cache service is bound.
 */
public final class CachePrefs
{
	public static final String KEY_CACHE_ENABLED = "audio_cache_enabled";
	public static final String KEY_QUEUE_ENABLED = "audio_cache_queue_enabled";
	/** Folder of the cached audio files, under the app's internal files folder. */
	static final String CACHE_FOLDER = "audio_cache";

	private static Context appContext;

	private CachePrefs() {}

	static void init(Context context)
	{
		// Keeps the application context, which outlives the service that calls this; a null
		// context leaves any earlier one in place.
		if(context != null) appContext = context.getApplicationContext();
	}

	public static boolean isCacheEnabled()
	{
		return getBoolean(KEY_CACHE_ENABLED);
	}

	public static boolean isQueueEnabled()
	{
		return getBoolean(KEY_QUEUE_ENABLED);
	}

	/** The folder where AudioCacheMap creates its file paths. */
	static String getCacheDirectory()
	{
		if(appContext == null) return "";
		return new File(appContext.getFilesDir(), CACHE_FOLDER).getAbsolutePath();
	}

	private static boolean getBoolean(String key)
	{
		// Before init, or with no preferences, every setting reads as on, the same as the stored
		// default.
		if(appContext == null) return true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// A key never written reads as true, so caching and the queue start enabled.
		return prefs == null || prefs.getBoolean(key, true);
	}
}
