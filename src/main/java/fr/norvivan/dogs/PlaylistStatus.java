package fr.norvivan.dogs;

/**
 * Where the playlist manager stands with a playlist, kept in its preferences.
 */
public enum PlaylistStatus
{
	/**
	 * The values are kept in preferences, so renaming or reordering them may change how saved
	 * values read.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
