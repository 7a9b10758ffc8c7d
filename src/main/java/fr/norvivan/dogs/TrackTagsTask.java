package fr.norvivan.dogs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a file in the background and hands them (null when it has none) to the
 * listener on the main thread; a failed read runs onFailure there instead.
 */
abstract class TrackTagsTask<Source> extends AsyncTask<Source, Void, TrackTags> implements TrackSource
{
	private final TrackTagsListener listener;
	
	private final Runnable onFailure;
	
	/**
	 * Written in the background and read in onPostExecute; AsyncTask makes the write visible
	 * there.
	 */
	private boolean failed;
	
	TrackTagsTask(TrackTagsListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}
	
	/**
	 * Opens the file's bytes.
	 */
	abstract InputStream open(Source source) throws IOException;
	
	@Override
	protected TrackTags doInBackground(Source... sources)
	{
		try
		{
			// Only the first source is read.
			InputStream in = open(sources[0]);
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
			// Tells a failed read from a file with no tags; both return null.
			failed = true;
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(TrackTags tags)
	{
		// Not called after cancel, so then neither the listener nor onFailure runs.
		if (failed)
			onFailure.run();
		else
			listener.onTrackTags(tags);
	}
}
