package fr.norvivan.dogs;

/**
 * A job to run again and again on the screen's thread.
 */
final class PeriodicTask
{
	/**
	 * Final, so the job run on each pass never changes.
	 */
	final Runnable task;
	
	PeriodicTask(Runnable task)
	{
		this.task = task;
	}
}
