/*
 * Reads a remote file's tags: the inherited background task calls open here with the URL and reads
 * the tags from the returned stream.
 */
package fr.norvivan.dogs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a remote file.
 */
class RemoteTrackInfoTask extends TrackTagsTask<String>
{
	RemoteTrackInfoTask(TrackTagsListener listener, Runnable onFailure)
	{
		super(listener, onFailure);
	}
	
	@Override
	InputStream open(String url) throws IOException
	{
		return new URL(url).openStream();
	}
}
