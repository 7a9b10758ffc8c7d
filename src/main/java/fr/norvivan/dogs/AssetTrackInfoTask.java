package fr.norvivan.dogs;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file in the background and hands them (null when it has none) to
 * the listener on the main thread; a failed read runs onFailure there instead.
 */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackTags> implements TrackSource
{
	private final TrackTagsListener listener;
	
	private final Runnable onFailure;
	
	private boolean failed;
	
	AssetTrackInfoTask(TrackTagsListener listener, Runnable onFailure)
	{
		this.listener = listener;
		this.onFailure = onFailure;
	}
	
	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... files)
	{
		try
		{
			InputStream in = files[0].createInputStream();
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
