package fr.norvivan.dogs;

import java.io.Serializable;

/**
 * One entry of the download cache: whether its file is kept, the file's name in the cache
 * directory, its state and the stored progress of the track.
 */
final class CacheItem implements Serializable
{
	enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}
	
	/**
	 * The shared placeholder AudioCacheMap returns for keys it has no item for.
	 */
	private static final CacheItem EMPTY = new CacheItem();
	
	boolean cached;
	
	/**
	 * Empty means no file; AudioCacheMap then gives an empty path.
	 */
	String fileName = "";
	
	CacheState state = CacheState.NONE;
	
	int progress;
	
	static CacheItem empty()
	{
		return EMPTY;
	}
}
