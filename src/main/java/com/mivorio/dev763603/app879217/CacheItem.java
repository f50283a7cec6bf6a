package com.mivorio.dev763603.app879217;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of the track at {@link #sourceUri}.
 */
public class CacheItem
{
	public enum State
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The source URL, the key of the entry in its map. */
	public String sourceUri = "";
	/** Absolute path of the cached file ("" while none was assigned). */
	public String path = "";
	/** True once the file has been downloaded completely (the "downloaded" flag). */
	public boolean pinned;
	public int progress;
	public State state = State.NONE;

	public CacheItem(String sourceUri)
	{
		// A null url becomes "", so the map key is never null.
		this.sourceUri = (sourceUri != null) ? sourceUri : "";
	}

	/**
	 * Copies every field. The strings are immutable, so the copy is independent of the original.
	 */
	CacheItem(CacheItem other)
	{
		sourceUri = other.sourceUri;
		path = other.path;
		pinned = other.pinned;
		progress = other.progress;
		state = other.state;
	}

	/** A new entry for no track, in state NONE. */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
