package fr.norvivan.dogs;

/**
 * One entry of the download cache. TODO issue 7.
 */
final class CacheItem
{
	enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}
	
	private static final CacheItem EMPTY = new CacheItem();
	
	boolean cached;
	
	String fileName = "";
	
	CacheState state = CacheState.NONE;
	
	static CacheItem empty()
	{
		return EMPTY;
	}
}
