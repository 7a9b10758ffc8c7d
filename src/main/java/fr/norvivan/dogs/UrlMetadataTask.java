package fr.norvivan.dogs;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from the SHOUTcast-style statistics page of its
 * server, /7.html, whose text is "currentListeners,status,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle". The listener gets them on the main thread; otherwise it is
 * told the stream's uri with a code (-3: the server answered with an error, -1: the page is not
 * such a line, 0: it could not be read), and then onFailure runs.
 */
class UrlMetadataTask extends AsyncTask<String, Void, ListenerStats> implements TrackSource
{
	interface Listener
	{
		void onError(String html, int code);
		
		void onStatsLoaded(ListenerStats stats);
	}
	
	private final Listener listener;
	
	private final Runnable onFailure;
	
	private String uri;
	
	private int errorCode;
	
	UrlMetadataTask(Listener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}
	
	@Override
	protected ListenerStats doInBackground(String... urls)
	{
		uri = urls[0];
		try
		{
			// The absolute path keeps the stream's host and port and drops its path: a stream
			// under /live on port 8000 is asked for /7.html on port 8000.
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uri), "/7.html").openConnection();
			try
			{
				// SHOUTcast servers send the stream itself to clients other than browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// Failures before this point, such as no connection, leave the code at 0.
					errorCode = -3;
					return null;
				}
				StringBuilder page = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null;)
					page.append(line);
				// From here, a page that is not the expected line, or a field that is not a
				// number, reports -1.
				errorCode = -1;
				// Tags are stripped first. The limit of 7 keeps any commas in the song title
				// within the last field.
				String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
				if (fields.length < 7)
					return null;
				ListenerStats stats = new ListenerStats();
				stats.currentListeners = Integer.parseInt(fields[0].trim());
				stats.status = Integer.parseInt(fields[1].trim());
				stats.peakListeners = Integer.parseInt(fields[2].trim());
				stats.maxListeners = Integer.parseInt(fields[3].trim());
				stats.uniqueListeners = Integer.parseInt(fields[4].trim());
				stats.bitrate = Integer.parseInt(fields[5].trim());
				stats.songTitle = fields[6].trim();
				return stats;
			}
			finally
			{
				// Also runs on the early returns.
				connection.disconnect();
			}
		}
		catch (IOException | NumberFormatException e)
		{
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(ListenerStats stats)
	{
		if (stats != null)
			listener.onStatsLoaded(stats);
		else
		{
			listener.onError(uri, errorCode);
			// Runs after the listener, on the main thread.
			onFailure.run();
		}
	}
}
