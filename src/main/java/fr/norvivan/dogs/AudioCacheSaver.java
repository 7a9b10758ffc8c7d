package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Saves the map registered under FILENAME (AudioCacheService.registerMap) to that file in the
 * app's files; a file with no registered map is not saved (CANCELLED).
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Started with startForegroundService, so it has to go foreground.
		startForeground(R.id.audio_cache_saver_notification,
		new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
		// No registered map means nothing to save: the answer is CANCELLED and no file is written.
		AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		String result = "CANCELLED";
		if (map != null)
		{
			try
			{
				// Replaces the previous file's contents with the whole map.
				write(map, getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		// The answer is sent in every case, with the filename to match it to its request.
		Intent broadcast = new Intent("fr.norvivan.dogs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	static void write(AudioCacheMap map, File file) throws IOException
	{
		// Only the items map is written; listener and callback are not part of the file.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(map.items);
		}
	}
}
