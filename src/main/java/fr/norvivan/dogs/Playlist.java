package fr.norvivan.dogs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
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
		// Items is a public field that may be set to null; that counts as an empty list.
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
		// An invalid index or the current one is ignored, so reselecting the current track keeps
		// its position.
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
		// With nothing selected (-1), the next track is the first.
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
			// With nothing selected there is no wrap to the last track, even when repeating all
			// tracks. For example, three tracks at index 0 with ALL_TRACKS move to 2.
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
		// A null id never matches, not even another null id.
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
			// A null files array adds nothing.
			for (int i = 0; files != null && i < files.length; ++i)
			{
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
				AudioItem.TrackType.fromType(at(types, i))));
			}
			return this;
		}
		
		private static String at(String[] array, int index)
		{
			// A missing array, or one shorter than files, gives "". For example, three files with
			// two titles leave the third title empty.
			return array != null && index < array.length ? array[index] : "";
		}
		
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			// The name is always the id.
			playlist.name = id;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			// A copy, so later addTracks calls do not change a built playlist.
			playlist.items = new ArrayList<AudioItem>(items);
			// The first track is selected when there is one; otherwise the index stays -1.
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
		for (String type : context.getResources().getStringArray(R.array.Audio47619_track_types))
		{
			if (isPlaylistFile(AudioItem.TrackType.fromType(type)))
				return true;
		}
		return false;
	}
	
	private static boolean isPlaylistFile(AudioItem.TrackType type)
	{
		return type == AudioItem.TrackType.M3U || type == AudioItem.TrackType.PLS;
	}
	
	/**
	 * The playlist of the file the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		JSONObject json = loader.json;
		// Missing fields read as null, except audioFolder (""), accentColor (0) and selectedIndex
		// (-1).
		id = json.optString("id", null);
		name = json.optString("name", null);
		title = json.optString("title", null);
		accentColor = json.optInt("accentColor");
		singleStream = json.optBoolean("singleStream");
		playerPackage = json.optString("playerPackage", null);
		audioFolder = json.optString("audioFolder");
		className = json.optString("className", null);
		selectedIndex = json.optInt("selectedIndex", -1);
		JSONArray tracks = json.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); ++i)
		{
			JSONObject track = tracks.optJSONObject(i);
			items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
			track.optString("description", null), AudioItem.TrackType.valueOf(track.optString("type"))));
		}
	}
	
	/**
	 * Reads and writes a playlist as a JSON file in the app's files.
	 */
	public static class PlaylistLoader
	{
		public enum State
		{
			LOADING, SAVING, DONE, FAILED, CANCELLED
		}
		
		public volatile State state;
		
		/**
		 * When the saved playlist was written, in milliseconds since the epoch.
		 */
		public long timestamp;
		
		private Playlist playlist;
		
		private JSONObject json;
		
		public PlaylistLoader()
		{
		}
		
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		/**
		 * FileNotFoundException when there is no such file, IOException when it holds no saved
		 * playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = State.LOADING;
			// Opened outside the try, so a missing file's FileNotFoundException reaches the caller
			// unwrapped.
			InputStream in = context.openFileInput(filename);
			try
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// The cancel flag is checked between reads, so stop takes effect after at most one
				// 4096-byte read.
				for (int count; !isCancelled() && (count = in.read(buffer)) != -1;)
					text.write(buffer, 0, count);
				// When cancelled, json stays unset and the state stays CANCELLED.
				if (isCancelled())
					return;
				// Decoded only once every byte is in, so a UTF-8 character split across two reads
				// still decodes.
				json = new JSONObject(text.toString("UTF-8"));
				// A file without a timestamp counts as holding no saved playlist and fails as a
				// JSONException.
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
			finally
			{
				in.close();
			}
		}
		
		/**
		 * Writes the playlist, stamped with the time of writing.
		 */
		public void save(DataOutputStream out) throws IOException
		{
			// Set before writing, so this loader's timestamp matches the one in the file.
			timestamp = System.currentTimeMillis();
			try
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.trackType.name()));
				}
				// Put with a null value leaves the key out, and the reader's optString(..., null)
				// reads it back as null.
				out.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
				.put("name", playlist.name).put("title", playlist.title).put("accentColor", playlist.accentColor)
				.put("singleStream", playlist.singleStream).put("playerPackage", playlist.playerPackage)
				.put("audioFolder", playlist.audioFolder).put("className", playlist.className)
				.put("selectedIndex", playlist.selectedIndex).put("items", tracks).toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
		
		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
	
	/**
	 * Makes a playlist of the screen's resource arrays, each playlist file (m3u or pls) replaced
	 * by the streams it lists, fetched over HTTP.
	 */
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
		
		private final String id;
		
		private final String name;
		
		private Playlist playlist;
		
		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Leaves no playlist when stopped or when a playlist file cannot be fetched. Each stream
		 * takes the title and description of its playlist file's entry.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// An expander stopped before it starts does nothing and keeps no playlist.
			if (isCancelled())
				return this;
			state = State.RUNNING;
			// Title, accent color, single stream and player package are copied here, so they must
			// be set before expand.
			Playlist result = new Playlist();
			result.id = id;
			result.name = name;
			result.title = title;
			result.accentColor = accentColor;
			result.singleStream = singleStream;
			result.playerPackage = playerPackage;
			try
			{
				// Files must not be null; the other arrays may be missing or short.
				for (int i = 0; i < files.length && !isCancelled(); ++i)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromType(Builder.at(types, i));
					if (!isPlaylistFile(type))
						result.items.add(new AudioItem(files[i], Builder.at(titles, i), Builder.at(descriptions, i), type));
					else
					{
						for (String stream : fetchStreams(files[i], type))
						{
							// Every stream from one playlist file gets that entry's title and
							// description.
							result.items.add(new AudioItem(stream, Builder.at(titles, i), Builder.at(descriptions, i),
							AudioItem.TrackType.LIVE_STREAM));
						}
					}
				}
			}
			catch (IOException e)
			{
				// One unreadable playlist file discards every track gathered so far.
				state = State.FAILED;
				return this;
			}
			// A stop during the loop drops the partial result.
			if (isCancelled())
				return this;
			if (!result.items.isEmpty())
				result.selectedIndex = 0;
			playlist = result;
			state = State.DONE;
			return this;
		}
		
		/**
		 * The streams a playlist file lists: in a pls its FileN entries, in an m3u each line that is
		 * not a comment.
		 */
		private List<String> fetchStreams(String uri, AudioItem.TrackType type) throws IOException
		{
			List<String> streams = new ArrayList<String>();
			BufferedReader reader =
			new BufferedReader(new InputStreamReader(new URL(uri).openStream(), "UTF-8"));
			try
			{
				for (String line; !isCancelled() && (line = reader.readLine()) != null;)
				{
					line = line.trim();
					// The pls prefix is matched case-insensitively. The value is what follows the
					// first '=', trimmed, so "File2 = abc" gives "abc".
					if (type == AudioItem.TrackType.PLS && line.regionMatches(true, 0, "File", 0, 4) && line.contains("="))
						streams.add(line.substring(line.indexOf('=') + 1).trim());
					else if (type == AudioItem.TrackType.M3U && line.length() > 0 && !line.startsWith("#"))
						streams.add(line);
				}
			}
			finally
			{
				reader.close();
			}
			return streams;
		}
		
		public Playlist getPlaylist()
		{
			return playlist;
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
