/*
 * Formats a millisecond duration as a clock string, with negative inputs treated as zero.
 */
package fr.norvivan.dogs;

import java.util.Locale;

final class TimeFormat
{
	private TimeFormat()
	{
	}
	
	/**
	 * m:ss, or h:mm:ss from an hour on.
	 */
	static String format(int ms)
	{
		// For example, 3725000 ms is 3725 s, which formats as 1:02:05.
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
