package fr.norvivan.dogs;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * TODO issue 6: reads the tags of an asset file.
 */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackTags> implements TrackSource
{
	AssetTrackInfoTask(TrackTagsListener listener, Runnable onFailure)
	{
	}
	
	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... files)
	{
		return null;
	}
}
