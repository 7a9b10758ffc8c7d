package fr.norvivan.dogs;

/**
 * How the player plays its tracks.
 */
enum PlayerType
{
	/**
	 * The only value, and the default when preferences hold none.
	 */
	STREAM
}
