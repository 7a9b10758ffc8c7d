package fr.norvivan.dogs;

import android.os.AsyncTask;

/**
 * TODO issue 6: reads the tags of a remote file.
 */
class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackTags> implements TrackSource
{
	RemoteTrackInfoTask(TrackTagsListener listener, Runnable onFailure)
	{
	}
	
	@Override
	protected TrackTags doInBackground(String... urls)
	{
		return null;
	}
}
