/*
 * Handles each intent on the IntentService worker thread. It copies the asset named by the
 * intent's audio item into the public ringtones, notifications or alarms folder, registers the
 * copy in the media store with the flag for its sound type, and sets it as that type's default. It
 * always ends with a local broadcast: RINGTONE_SET when the default was set, ERROR otherwise,
 * including when any step throws.
 */
package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a sound out of the assets into the shared folder of its type, adds it to the media store
 * and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("fr.norvivan.dogs.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("fr.norvivan.dogs.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("fr.norvivan.dogs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the error action and becomes RINGTONE_SET only after the media store insert
		// returns a uri, so every early exit reports failure.
		String action = "fr.norvivan.dogs.SetRingtoneService.ERROR";
		try
		{
			// Any type other than notification or alarm, including the default TYPE_RINGTONE, goes
			// to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// Keeps only the asset's last path segment, so a/b.ogg is written as b.ogg in the
			// folder; an existing file of that name is overwritten.
			File file = new File(dir, new File(item.uri).getName());
			
			// Asset paths are relative to the playlist's audio folder when it is set.
			InputStream in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
			finally
			{
				in.close();
				out.close();
			}
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file's extension and is null for an extension the
			// map does not know.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// A null uri means the insert failed; the default is then left unchanged and ERROR is
			// sent.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "fr.norvivan.dogs.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}
}
