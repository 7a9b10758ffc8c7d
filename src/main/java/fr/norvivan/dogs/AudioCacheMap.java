package fr.norvivan.dogs;

/**
 * TODO issue 7: the map of cached files.
 */
class AudioCacheMap
{
	interface Listener
	{
		void onDeleted(String key, String path, boolean success);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	Listener listener;
	
	AudioCacheListener.StatusListener callback;
	
	AudioCacheMap(Listener listener)
	{
		this.listener = listener;
	}
	
	void mergeFrom(AudioCacheMap other)
	{
	}
	
	boolean isCached(String key)
	{
		return false;
	}
	
	boolean hasItem(String key)
	{
		return false;
	}
	
	CacheItem getItem(String key)
	{
		return CacheItem.empty();
	}
	
	String getPath(String key)
	{
		return "";
	}
	
	void setPath(String key, String path)
	{
	}
	
	String createPath(String key)
	{
		return "";
	}
	
	String getDirectory()
	{
		return "";
	}
	
	void setPinned(String key, boolean pinned)
	{
	}
	
	void setStatus(String key, CacheItem.CacheState status)
	{
	}
	
	void setProgress(String key, int progress)
	{
	}
	
	CacheItem.CacheState getState(String key)
	{
		return CacheItem.CacheState.NONE;
	}
}
