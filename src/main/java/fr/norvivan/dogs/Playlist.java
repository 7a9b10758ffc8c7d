package fr.norvivan.dogs;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one screen, the one selected, and how playback moves through them.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}
	
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}
	
	public enum PlaylistType
	{
		MANUAL
	}
	
	public enum ChangeReason
	{
		MANUAL
	}
	
	public String id;
	
	public String name;
	
	public String title;
	
	public int accentColor;
	
	public boolean singleStream;
	
	public String playerPackage;
	
	public PlaylistType type = PlaylistType.MANUAL;
	
	/**
	 * The asset folder of the tracks; empty when they are at the assets' root.
	 */
	public String audioFolder = "";
	
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	
	public RepeatMode repeatMode = RepeatMode.OFF;
	
	public int selectedIndex = -1;
	
	public List<AudioItem> items = new ArrayList<AudioItem>();
	
	public String className;
	
	/**
	 * Playback position in the current track, in milliseconds.
	 */
	public int currentPosition;
	
	Playlist()
	{
	}
	
	public int size()
	{
		return items != null ? items.size() : 0;
	}
	
	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}
	
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}
	
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}
	
	public int getCurrentIndex()
	{
		return selectedIndex;
	}
	
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index) && index != selectedIndex)
		{
			selectedIndex = index;
			currentPosition = 0;
		}
	}
	
	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == selectedIndex;
	}
	
	public AudioItem getCurrentItem()
	{
		return getItem(selectedIndex);
	}
	
	/**
	 * Moves to the next track; at the end it wraps to the first only when repeating all tracks.
	 * Returns whether the selection moved.
	 */
	public boolean moveToNext(ChangeReason reason)
	{
		if (size() == 0)
			return false;
		int next = selectedIndex + 1;
		if (next >= size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		setCurrentIndex(next);
		return true;
	}
	
	/**
	 * Moves to the previous track; at the start it wraps to the last only when repeating all
	 * tracks. Returns whether the selection moved.
	 */
	public boolean moveToPrevious()
	{
		if (size() == 0)
			return false;
		int previous = selectedIndex - 1;
		if (previous < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS || selectedIndex < 0)
				return false;
			previous = size() - 1;
		}
		setCurrentIndex(previous);
		return true;
	}
	
	/**
	 * The same playlist, whatever track is current in either copy.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}
	
	/**
	 * Called before playlists are compared field by field.
	 */
	public static void checkInitialized()
	{
	}
	
	public static class Builder
	{
		public enum Source
		{
			RESOURCES
		}
		
		private final Context context;
		
		public String id;
		
		public Source source = Source.RESOURCES;
		
		public PlaylistType type = PlaylistType.MANUAL;
		
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		
		public RepeatMode repeatMode = RepeatMode.OFF;
		
		public String className;
		
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		
		public Builder(Context context)
		{
			this.context = context;
		}
		
		/**
		 * One track for each file; a title, description or type missing from its array is left
		 * empty.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			for (int i = 0; files != null && i < files.length; ++i)
			{
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
				AudioItem.TrackType.fromType(at(types, i))));
			}
			return this;
		}
		
		private static String at(String[] array, int index)
		{
			return array != null && index < array.length ? array[index] : "";
		}
		
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = id;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			playlist.items = new ArrayList<AudioItem>(items);
			if (!playlist.items.isEmpty())
				playlist.selectedIndex = 0;
			return playlist;
		}
	}
	
	/*
	 * Loading and saving
	 */
	
	/**
	 * Whether the screen's list must be expanded: it holds playlist files (m3u or pls).
	 */
	public static boolean isExpandable(Context context)
	{
		return false;
	}
	
	Playlist(PlaylistLoader loader, Context context)
	{
		throw new UnsupportedOperationException("TODO issue 4");
	}
	
	public static class PlaylistLoader
	{
		public enum State
		{
			LOADING, SAVING, DONE, FAILED, CANCELLED
		}
		
		public volatile State state;
		
		public long timestamp;
		
		public PlaylistLoader()
		{
		}
		
		public PlaylistLoader(Playlist playlist)
		{
		}
		
		public void load(Context context, String filename) throws IOException
		{
			throw new IOException("TODO issue 4");
		}
		
		public void save(DataOutputStream out) throws IOException
		{
			throw new IOException("TODO issue 4");
		}
		
		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
	
	public static class PlaylistExpander
	{
		public enum State
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}
		
		public volatile State state = State.PENDING;
		
		public String title;
		
		public int accentColor;
		
		public boolean singleStream;
		
		public String playerPackage;
		
		public PlaylistExpander(String id, String name)
		{
		}
		
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			return this;
		}
		
		public Playlist getPlaylist()
		{
			return null;
		}
		
		public void stop()
		{
			state = State.CANCELLED;
		}
		
		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
