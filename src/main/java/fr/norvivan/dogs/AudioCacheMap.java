package fr.norvivan.dogs;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map of cached files: one item a key (the file's uri), its file in the cache directory on
 * external storage.
 */
class AudioCacheMap
{
	interface Listener
	{
		void onDeleted(String key, String path, boolean success);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	/**
	 * Written and read whole by AudioCacheSaver and AudioCacheLoader.
	 */
	final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
	
	Listener listener;
	
	AudioCacheListener.StatusListener callback;
	
	AudioCacheMap(Listener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Takes the other map's items; they are the newer ones.
	 */
	void mergeFrom(AudioCacheMap other)
	{
		items.putAll(other.items);
	}
	
	boolean isCached(String key)
	{
		// A null or unknown key reads the shared empty item, so it counts as not cached.
		return getItem(key).cached;
	}
	
	boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}
	
	CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// Never null: a null or unknown key gets the one shared empty item. Writes go through
		// item(), which stores a new one.
		return item != null ? item : CacheItem.empty();
	}
	
	String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		// Only the file name is stored, so the path always follows getDirectory; an item with no
		// file gives an empty path.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}
	
	void setPath(String key, String path)
	{
		// Keeps only the last name of the path; getPath supplies the directory again.
		item(key).fileName = new File(path).getName();
	}
	
	/**
	 * A file in the cache directory named after the key: its hash, then its last path segment.
	 */
	String createPath(String key)
	{
		String segment = Uri.parse(key).getLastPathSegment();
		// Example: a key ending in /a.mp3 whose hashCode is 255 gives ff_a.mp3; a negative hash
		// gives eight hex digits. The hash keeps keys with the same last segment apart.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (segment != null ? "_" + segment : ""))
		.getPath();
	}
	
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/fr.norvivan.dogs/files/audio_cache")
		.getPath();
	}
	
	void setPinned(String key, boolean pinned)
	{
		item(key).cached = pinned;
	}
	
	void setStatus(String key, CacheItem.CacheState status)
	{
		item(key).state = status;
		// The callback hears every set, even one that repeats the current state.
		if (callback != null)
			callback.onStatusChanged(key, status);
	}
	
	void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}
	
	CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}
	
	private CacheItem item(String key)
	{
		// Creates and stores the item for a new key in one atomic step. A null key throws
		// NullPointerException here, unlike the readers above.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
}
