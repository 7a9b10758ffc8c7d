package fr.norvivan.dogs;

/**
 * Something that follows the download cache.
 */
interface AudioCacheListener
{
	interface StatusListener
	{
		/**
		 * Called with each state that AudioCacheMap.setStatus sets for a key.
		 */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
