package com.mivorio.dev763603.app879217;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache map of one cache file: one {@link CacheItem} per source URL. Setting an item that is
 * not there yet adds it. Every setState call is reported to statusListener; a file the map drops
 * (replaced by another path, or by a merged item) is deleted and reported to deleteListener.
 * Items are copied in and out, so callers never share an item with the map.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean deleted);
	}

	/** A map that stands for "no map"; AudioCacheService never attaches listeners to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	public volatile DeleteListener deleteListener;
	public volatile AudioCacheControl.CacheListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private String directory;

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key)
	{
		return key != null && items.containsKey(key);
	}

	/** True when the item's file has been downloaded completely. */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return item != null && item.pinned;
	}

	/** A copy of the item, or an empty item when the key is not in the map. */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item.state : CacheItem.State.NONE;
	}

	public void setState(String key, CacheItem.State state)
	{
		// A null key or state changes nothing and reports nothing.
		if(key == null || state == null) return;
		synchronized(this)
		{
			obtain(key).state = state;
		}
		// The listener runs after the lock is released, so its work never holds up other callers;
		// the local copy keeps the check and the call on the same listener.
		AudioCacheControl.CacheListener listener = statusListener;
		if(listener != null) listener.onStatusChanged(key, state);
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		// Like the other setters, an unknown key adds a new item.
		if(key != null) obtain(key).pinned = downloaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		if(key != null) obtain(key).progress = progress;
	}

	/** The item's file path, "" when it has none. */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null && item.path != null) ? item.path : "";
	}

	/** Sets the item's file path; a different file it had before is deleted. */
	public void setFilePath(String key, String path)
	{
		if(key == null) return;
		String old;
		synchronized(this)
		{
			CacheItem item = obtain(key);
			old = item.path;
			item.path = (path != null) ? path : "";
		}
		// The old path is compared with the argument, so a null path also deletes the old file;
		// deletion runs outside the lock.
		if(old != null && old.length() > 0 && !old.equals(path)) deleteFile(key, old);
	}

	/** A path in the cache directory for the file of key, the same for the same key. */
	public String createFilePath(String key)
	{
		String name = URLUtil.guessFileName(key, null, null);
		// key must not be null. The hash prefix keeps URLs with the same guessed name apart unless
		// their hashes match too; a hashCode of 255 gives "ff_" plus the name.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	public synchronized String getDirectory()
	{
		// Read again on each call while it is still null or empty.
		if(directory == null || directory.length() <= 0) directory = CachePrefs.getCacheDirectory();
		return directory;
	}

	/**
	 * Takes in the items of other: an item missing here is added, an item here is replaced unless
	 * only this one has a downloaded file. A file of a replaced item that the new item does not
	 * use is deleted. Each added or replaced item's state is reported.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		if(other == null || other == this) return;
		List<CacheItem> incoming;
		// Items are copied under other's lock, which is released before this map's lock is taken,
		// so the two locks are never held together.
		synchronized(other)
		{
			incoming = new ArrayList<>(other.items.size());
			for(CacheItem item : other.items.values()) incoming.add(new CacheItem(item));
		}
		List<CacheItem> changed = new ArrayList<>();
		List<CacheItem> dropped = new ArrayList<>();
		synchronized(this)
		{
			for(CacheItem item : incoming)
			{
				CacheItem mine = items.get(item.sourceUri);
				if(mine != null)
				{
					if(mine.pinned && !item.pinned) continue;
					// Only a path the incoming item does not reuse is marked for deletion.
					if(mine.path != null && mine.path.length() > 0 && !mine.path.equals(item.path)) dropped.add(mine);
				}
				items.put(item.sourceUri, item);
				changed.add(item);
			}
		}
		// Deletions and reports run after the lock is released.
		for(CacheItem item : dropped) deleteFile(item.sourceUri, item.path);
		AudioCacheControl.CacheListener listener = statusListener;
		if(listener != null) for(CacheItem item : changed) listener.onStatusChanged(item.sourceUri, item.state);
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	private void deleteFile(String key, String path)
	{
		File file = new File(path);
		// A file already gone is neither deleted nor reported.
		if(!file.exists()) return;
		file.delete();
		DeleteListener listener = deleteListener;
		// The flag tells whether the file is gone after the delete attempt.
		if(listener != null) listener.onDeleted(key, path, !file.exists());
	}

	//==Storage (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater)======

	synchronized void writeTo(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		// Layout: version, count, then per item URL, path, pinned, progress and state name;
		// readFrom must read in this same order.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for(CacheItem item : items.values())
		{
			// writeUTF fails on strings over 65535 encoded bytes and on null, hence the "" for a
			// missing path.
			out.writeUTF(item.sourceUri);
			out.writeUTF(item.path != null ? item.path : "");
			out.writeBoolean(item.pinned);
			out.writeInt(item.progress);
			// State is stored by name, so renaming a State constant makes older files fail to
			// read.
			out.writeUTF(item.state.name());
		}
		// The stream is flushed but left open; closing it is the caller's job.
		out.flush();
	}

	static AudioCacheMap readFrom(File file) throws IOException
	{
		try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			return readFrom(in);
		}
	}

	private static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		// Any other version is rejected rather than read in a wrong layout.
		if(in.readInt() != FILE_VERSION) throw new IOException("Unknown cache map version");
		// A loaded map has no listeners until its owner attaches them.
		AudioCacheMap map = new AudioCacheMap(null);
		int count = in.readInt();
		// A count of zero or less reads no items.
		for(int i = 0; i < count; i++)
		{
			CacheItem item = new CacheItem(in.readUTF());
			item.path = in.readUTF();
			item.pinned = in.readBoolean();
			item.progress = in.readInt();
			try
			{
				item.state = CacheItem.State.valueOf(in.readUTF());
			}
			catch(IllegalArgumentException e)
			{
				throw new IOException("Bad cache item state", e);
			}
			// A URL stored twice keeps its later entry.
			map.items.put(item.sourceUri, item);
		}
		return map;
	}
}
