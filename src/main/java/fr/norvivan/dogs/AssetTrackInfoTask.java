/*
 * Gives TrackTagsTask an input stream opened from an asset file descriptor; the listener and the
 * failure runnable go straight to its constructor.
 */
package fr.norvivan.dogs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file.
 */
class AssetTrackInfoTask extends TrackTagsTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(TrackTagsListener listener, Runnable onFailure)
	{
		super(listener, onFailure);
	}
	
	@Override
	InputStream open(AssetFileDescriptor file) throws IOException
	{
		return file.createInputStream();
	}
}
