package fr.norvivan.dogs;

import android.content.Context;

final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}
	
	/**
	 * The player type saved in the app's preferences, STREAM when none is.
	 */
	static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("fr.norvivan.dogs.PodcastPreferences", Context.MODE_PRIVATE)
		.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// Throws IllegalArgumentException when the saved name matches no PlayerType.
		return PlayerType.valueOf(name);
	}
}
