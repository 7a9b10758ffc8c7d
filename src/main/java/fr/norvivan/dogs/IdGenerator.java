package fr.norvivan.dogs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique in the process, for request codes.
 */
final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);
	
	private IdGenerator()
	{
	}
	
	static int next()
	{
		// Ids start at 1001; the counter is atomic, so concurrent callers never share one.
		return lastId.incrementAndGet();
	}
}
