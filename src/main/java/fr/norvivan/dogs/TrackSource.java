package fr.norvivan.dogs;

/**
 * A running request for a track's info.
 */
interface TrackSource
{
	/**
	 * Same contract as AsyncTask.cancel, which both tasks provide.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
