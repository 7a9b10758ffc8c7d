package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Loads the file FILENAME of the app's files into a new map and registers it under that name
 * (AudioCacheService.registerMap) before it says LOADED; MERGE_AND_DELETE goes back with the
 * answer, for the cache service does the merge and the delete.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// Stays FILE_NOT_FOUND when the file is absent; the broadcast is still sent, so a caller
		// waiting on it always hears back.
		String result = "FILE_NOT_FOUND";
		if (file.exists())
		{
			try
			{
				// The map is registered before LOADED is sent, so a receiver of LOADED can fetch
				// it by filename.
				AudioCacheService.registerMap(filename, read(file));
				result = "LOADED";
			}
			catch (Exception e)
			{
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("fr.norvivan.dogs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
		// Echoed as given; false when the request carries none.
		broadcast.putExtra("fr.norvivan.dogs.extra.MERGE_AND_DELETE",
		intent.getBooleanExtra("fr.norvivan.dogs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(File file) throws Exception
	{
		// Made without a listener: the file holds only the items, so no listener or callback is
		// restored.
		AudioCacheMap map = new AudioCacheMap(null);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			// The cast is unchecked; a file holding something other than a map fails here, and
			// onHandleIntent answers ERROR.
			map.items.putAll((Map<String, CacheItem>)in.readObject());
		}
		return map;
	}
}
