package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: in its registered map if it has one, else in the file. A cache file that
 * is gone is left alone (CANCELLED). The answer carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Started with startForegroundService, so it has to go foreground.
		startForeground(R.id.audio_cache_updater_notification,
		new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		// Both the cache filename and the key come from the request; the path is read below.
		String filename = intent.getStringExtra("fr.norvivan.dogs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("fr.norvivan.dogs.extra.KEY");
		File file = getFileStreamPath(filename);
		String result = "CANCELLED";
		try
		{
			AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
			// A map registered in memory is used in preference to the file, so the file is updated
			// from it.
			if (map == null && file.exists())
				map = AudioCacheLoader.read(file);
			if (map != null)
			{
				// Path, pin and state are set together before the save; setStatus also tells the
				// map's callback, if it has one.
				map.setPath(key, intent.getStringExtra("fr.norvivan.dogs.extra.PATH"));
				map.setPinned(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// Written in either case, so the file matches the map even when the map came from
				// memory.
				AudioCacheSaver.write(map, file);
				result = "SAVED";
			}
		}
		catch (Exception e)
		{
			// Any failure, loading the file included, answers ERROR.
			result = "ERROR";
		}
		Intent broadcast = new Intent("fr.norvivan.dogs.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request goes back, so the receiver knows which key and path were
		// handled.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
