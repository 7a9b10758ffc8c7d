package fr.norvivan.dogs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current track of its playlist. TODO issue 3: playback.
 */
public class AudioService extends Service
{
	public int playerType;
	
	private Playlist playlist;
	
	private boolean autoAdvance;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}
	
	public void setAutoAdvance(boolean autoAdvance)
	{
		this.autoAdvance = autoAdvance;
	}
	
	public int getSeekPosition()
	{
		return -1;
	}
	
	public boolean isPlaying()
	{
		return false;
	}
	
	public boolean isPaused()
	{
		return false;
	}
	
	public boolean isStopped()
	{
		return true;
	}
	
	public boolean isStreaming()
	{
		return false;
	}
	
	public String getPlayAction()
	{
		return "fr.norvivan.dogs.audio.action.PLAY";
	}
	
	public String getPauseAction()
	{
		return "fr.norvivan.dogs.audio.action.PAUSE";
	}
	
	public String getStopAction()
	{
		return "fr.norvivan.dogs.audio.action.STOP";
	}
	
	public String getPreviousAction()
	{
		return "fr.norvivan.dogs.audio.action.PREVIOUS";
	}
	
	public String getNextAction()
	{
		return "fr.norvivan.dogs.audio.action.NEXT";
	}
	
	public void reset()
	{
	}
	
	public boolean hasNowPlaying()
	{
		return false;
	}
	
	public String getNowPlayingText()
	{
		return "";
	}
	
	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}
	
	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}
	
	public int getPlaylistPosition()
	{
		return playlist != null ? playlist.currentPosition : 0;
	}
	
	static void onPlaylistLoaded(Playlist playlist)
	{
	}
	
	static void updatePlaylist(Playlist playlist)
	{
	}
}
