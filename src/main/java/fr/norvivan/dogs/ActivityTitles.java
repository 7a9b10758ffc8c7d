package fr.norvivan.dogs;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array.
 */
final class ActivityTitles
{
	private ActivityTitles()
	{
	}
	
	/**
	 * The string resource named after the screen's class, as Audio47619_activity_title; empty when
	 * the index or the resource is unknown.
	 */
	static String getTitle(Context context, int index)
	{
		// Any index outside the array, negative included, gives an empty title instead of an
		// exception.
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length)
			return "";
		int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
		context.getPackageName());
		// getIdentifier answers 0 when no such string exists, so a screen with no title resource
		// gets an empty one.
		return id != 0 ? context.getString(id) : "";
	}
}
