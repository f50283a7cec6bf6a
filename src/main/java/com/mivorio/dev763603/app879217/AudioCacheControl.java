/*
 * Lists the calls a bound screen makes on the audio cache, each keyed by the source URL (fromUri).
 * It also defines the listener that receives each item's state change.
 */
package com.mivorio.dev763603.app879217;

import android.app.PendingIntent;

/**
 * What a bound screen may ask of the audio cache; implemented by {@link AudioCacheService}.
 */
public interface AudioCacheControl
{
	/**
	 * AudioCacheMap calls this on every setState, and once per item that mergeFrom adds or
	 * replaces.
	 */
	interface CacheListener
	{
		void onStatusChanged(String fromUri, CacheItem.State state);
	}

	void setCurrentFile(String fileName);
	boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
	void cancelDownload(String fromUri);
	boolean deleteCached(String fromUri);
	CacheItem getItem(String fromUri);
	boolean containsItem(String fromUri);
	boolean downloadDefault(String fromUri);
	boolean isItemCached(String fromUri);
	String getFilePath(String fromUri);
	void setItemFlag(String fromUri, boolean flag);
	void setItemState(String fromUri, CacheItem.State state);
	void setItemProgress(String fromUri, int progress);
}
