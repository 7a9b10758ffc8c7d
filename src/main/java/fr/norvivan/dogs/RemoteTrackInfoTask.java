package fr.norvivan.dogs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a remote file in the background and hands them (null when it has none) to
 * the listener on the main thread; a failed read runs onFailure there instead.
 */
class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackTags> implements TrackSource
{
	private final TrackTagsListener listener;
	
	private final Runnable onFailure;
	
	private boolean failed;
	
	RemoteTrackInfoTask(TrackTagsListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}
	
	@Override
	protected TrackTags doInBackground(String... urls)
	{
		try
		{
			InputStream in = new URL(urls[0]).openStream();
			try
			{
				return TrackTags.read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			failed = true;
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(TrackTags tags)
	{
		if (failed)
			onFailure.run();
		else
			listener.onTrackTags(tags);
	}
}
