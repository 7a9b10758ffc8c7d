/*
 * Static helper that compares two possibly null references for equality.
 */
package fr.norvivan.dogs;

final class ObjectUtils
{
	private ObjectUtils()
	{
	}
	
	/**
	 * Null-safe equality.
	 */
	static boolean equal(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
