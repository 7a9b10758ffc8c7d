package fr.norvivan.dogs;

/**
 * Told of the tags read from a track, null when it has none.
 */
interface TrackTagsListener
{
	/**
	 * Called on the main thread by TrackTagsTask.
	 */
	void onTrackTags(TrackTags tags);
}
