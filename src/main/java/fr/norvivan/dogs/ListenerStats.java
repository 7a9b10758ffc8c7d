package fr.norvivan.dogs;

/**
 * A live stream's listener statistics, from its server's statistics page.
 */
final class ListenerStats
{
	/**
	 * One instance shared by every empty() caller, so its fields must not be changed.
	 */
	private static final ListenerStats EMPTY = new ListenerStats();
	
	int status;
	
	int currentListeners;
	
	int uniqueListeners;
	
	int peakListeners;
	
	int maxListeners;
	
	int bitrate;
	
	String songTitle = "";
	
	static ListenerStats empty()
	{
		return EMPTY;
	}
	
	String getSongTitle()
	{
		return songTitle;
	}
}
