package fr.norvivan.dogs;

import android.os.AsyncTask;

/**
 * TODO issue 6: reads a live stream's statistics page.
 */
class UrlMetadataTask extends AsyncTask<String, Void, ListenerStats> implements TrackSource
{
	interface Listener
	{
		void onError(String html, int code);
		
		void onStatsLoaded(ListenerStats stats);
	}
	
	UrlMetadataTask(Listener listener, Runnable onFailure)
	{
	}
	
	@Override
	protected ListenerStats doInBackground(String... urls)
	{
		return null;
	}
}
