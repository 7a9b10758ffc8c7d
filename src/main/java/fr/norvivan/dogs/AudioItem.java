package fr.norvivan.dogs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	public String title;
	
	public String album;
	
	public String artist;
	
	public String year;
	
	public String uri;
	
	public String description;
	
	/**
	 * Items built without a type are plain audio.
	 */
	public TrackType trackType = TrackType.AUDIO;
	
	private static final AudioItem EMPTY = new AudioItem();
	
	/**
	 * The kind of a track, from its entry in the track types array.
	 */
	public enum TrackType
	{
		AUDIO, LIVE_STREAM, M3U, PLS;
		
		/**
		 * "stream" is a live stream, the playlist MIME types (or m3u, pls) a playlist file to
		 * expand; anything else is a plain audio file.
		 */
		public static TrackType fromType(String type)
		{
			// A null type counts as a plain audio file.
			if (type == null)
				return AUDIO;
			// Case and surrounding spaces are ignored: " M3U " is M3U.
			String t = type.trim().toLowerCase();
			if (t.equals("stream"))
				return LIVE_STREAM;
			if (t.equals("m3u") || t.equals("audio/x-mpegurl") || t.equals("audio/mpegurl"))
				return M3U;
			if (t.equals("pls") || t.equals("audio/x-scpls"))
				return PLS;
			return AUDIO;
		}
		
		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}
	
	public AudioItem()
	{
	}
	
	public AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
	
	protected AudioItem(Parcel in)
	{
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		// Fields are read in the order writeToParcel writes them; changing the order in one needs
		// the same change in the other.
		trackType = TrackType.valueOf(in.readString());
	}
	
	public static AudioItem empty()
	{
		return EMPTY;
	}
	
	private boolean isRemote()
	{
		String u = uri != null ? uri.toLowerCase() : "";
		// Only http and https count as remote, in any letter case.
		return u.startsWith("http://") || u.startsWith("https://");
	}
	
	/**
	 * A web address is worth sharing; an asset of the app is not.
	 */
	public boolean hasShareableUri()
	{
		return isRemote();
	}
	
	/**
	 * A remote file can be kept in the download cache.
	 */
	public boolean isDownloadable()
	{
		return isRemote();
	}
	
	/**
	 * A file shipped in the app's assets: a plain path, with no scheme.
	 */
	public boolean isAsset()
	{
		// A null or empty uri is not an asset, and any scheme rules it out.
		return uri != null && uri.length() > 0 && !uri.contains("://");
	}
	
	/**
	 * Same track: both null, or equal.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		// Same instance, or both null, is checked first, since equals cannot be called on null.
		return a == b || (a != null && a.equals(b));
	}
	
	/**
	 * The uri as a key: trimmed, without a trailing slash or fragment.
	 */
	public static String normalizeUri(String uri)
	{
		if (uri == null)
			return "";
		String result = uri.trim();
		int hash = result.indexOf('#');
		if (hash >= 0)
			result = result.substring(0, hash);
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		// Album, artist and year take no part, so items differing only in those are the same
		// track.
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
		&& ObjectUtils.equal(description, other.description) && trackType == other.trackType;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the uri alone, which equal items always share, so hashing agrees with equals.
		return uri != null ? uri.hashCode() : 0;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		// Written by name and read back with valueOf.
		dest.writeString(trackType.name());
	}
	
	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}
		
		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
