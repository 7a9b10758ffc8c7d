package fr.norvivan.dogs;

/**
 * Tags read from an audio file.
 */
final class TrackTags
{
	String artist = "";
	
	String album = "";
	
	String year = "";
}
