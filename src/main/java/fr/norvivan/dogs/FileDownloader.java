/*
 * Cancels are recorded by onStartCommand as they arrive, while onHandleIntent runs downloads one
 * by one on the worker thread. fetch checks the shared cancelTimes map before connecting and
 * before each written chunk, streams into the part file, and renames it onto the target only after
 * the whole body is read. Each outcome (DOWNLOADED, CANCELLED or ERROR), plus DOWNLOADING and
 * PROGRESS along the way, is sent as a local broadcast.
 */
package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, through a ".part" file that only a whole download
 * replaces TO_PATH with; without OVERWRITE a file already at TO_PATH counts as downloaded. Every
 * broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "fr.norvivan.dogs.extra.";
	
	private static final String ACTION_CANCEL = "fr.norvivan.dogs.FileDownloader.action.CANCEL";
	
	/**
	 * The time of the last cancel of each uri of a cache file; requests made before it stop.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * A cancel is taken here, on the main thread, since queued it would only run after the
	 * download it stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancels are keyed by cache filename and uri, with the cancel's own TIMESTAMP as the
		// time.
		if (ACTION_CANCEL.equals(intent.getAction()))
			cancelTimes.put(requestKey(intent), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
		// The cancel still reaches the queue, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(file.getPath() + ".part");
		String result;
		String error = null;
		try
		{
			// With OVERWRITE off, an existing target skips the network entirely and reports
			// DOWNLOADED.
			result = intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()
			? fetch(intent, file, part) : "DOWNLOADED";
		}
		catch (IOException e)
		{
			result = "ERROR";
			error = e.getMessage();
		}
		// Runs after every outcome: after a rename the part file is already gone, and after a
		// cancel or error its partial bytes are dropped.
		part.delete();
		Intent broadcast = new Intent("fr.norvivan.dogs.FileDownloader.broadcast." + result);
		if (error != null)
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
		broadcast(broadcast, intent);
	}
	
	/**
	 * DOWNLOADED or CANCELLED.
	 */
	private String fetch(Intent intent, File file, File part) throws IOException
	{
		if (isCancelled(intent))
			return "CANCELLED";
		HttpURLConnection connection =
		(HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
		try
		{
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status but 200 becomes an ERROR carrying the code and message, for example 404
			// or 206.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ";" is compared, lowercased: "Audio/MPEG; charset=x"
			// is looked up as "audio/mpeg".
			if (type != null && unacceptables != null
			&& unacceptables.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type);
			// This is -1 when the server sends no length, so receivers may get TOTAL_BYTES of -1.
			long total = connection.getContentLength();
			broadcast(new Intent("fr.norvivan.dogs.FileDownloader.broadcast.DOWNLOADING"), intent);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long shown = 0;
				for (int count = in.read(buffer); count != -1; count = in.read(buffer))
				{
					// Checked before each write, so a cancel stops within one 8192-byte chunk.
					if (isCancelled(intent))
						return "CANCELLED";
					out.write(buffer, 0, count);
					bytes += count;
					// At most two progress broadcasts a second.
					if (System.currentTimeMillis() - shown >= 500)
					{
						shown = System.currentTimeMillis();
						broadcast(new Intent("fr.norvivan.dogs.FileDownloader.broadcast.PROGRESS")
						.putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total), intent);
					}
				}
			}
			// A failed rename leaves the target untouched and reports ERROR.
			if (!part.renameTo(file))
				throw new IOException("Unable to write " + file);
			return "DOWNLOADED";
		}
		finally
		{
			connection.disconnect();
		}
	}
	
	private static String requestKey(Intent intent)
	{
		// A missing extra appears as "null" in the key, so a cancel and a request built the same
		// way still match.
		return intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + " " + intent.getStringExtra(EXTRA + "FROM_URI");
	}
	
	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(requestKey(request));
		// A cancel with TIMESTAMP 100 stops requests stamped 100 or earlier; a later request
		// stamped 120 still downloads.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
	}
	
	private void broadcast(Intent broadcast, Intent request)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras already on the broadcast, such as PROGRESS_BYTES or ERROR_MESSAGE, stay unless
		// the request holds one of the same name.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
