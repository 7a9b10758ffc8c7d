package fr.norvivan.dogs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current track of its playlist with a MediaPlayer: an asset of the app (in the
 * playlist's audio folder) or a URL. Its clients send it the play, pause, stop, previous and next
 * intents and hear back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String EXTRA_TRACK_INDEX = "fr.norvivan.dogs.extra.TRACK_INDEX";
	
	private static final String EXTRA_PLAYER_TYPE = "fr.norvivan.dogs.extra.PLAYER_TYPE";
	
	private static final String BROADCAST_STATE_CHANGED = "fr.norvivan.dogs.broadcast.STATE_CHANGED";
	
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "fr.norvivan.dogs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	
	private static final String BROADCAST_POSITION_CHANGED = "fr.norvivan.dogs.broadcast.POSITION_CHANGED";
	
	private static final String BROADCAST_TRACK_CHANGED = "fr.norvivan.dogs.broadcast.TRACK_CHANGED";
	
	private static final String BROADCAST_ERROR = "fr.norvivan.dogs.broadcast.ERROR";
	
	private enum State
	{
		STOPPED, PREPARING, PLAYING, PAUSED
	}
	
	/**
	 * The running service of each component, as the system keeps one instance of each.
	 */
	private static final Map<String, AudioService> running = new HashMap<String, AudioService>();
	
	public int playerType;
	
	private Playlist playlist;
	
	private boolean autoAdvance;
	
	private MediaPlayer player;
	
	private State state = State.STOPPED;
	
	/**
	 * The track the player holds.
	 */
	private AudioItem item;
	
	/**
	 * A play request for a playlist this service does not hold yet: it plays once that playlist
	 * is loaded; its title stands as the now-playing text meanwhile.
	 */
	private String pendingPlaylistId;
	
	private int pendingTrack;
	
	private String pendingTitle;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Keyed by class name, so each service class has its own entry.
		running.put(getClass().getName(), this);
	}
	
	@Override
	public void onDestroy()
	{
		release();
		// Removed by value, as the key is not kept.
		running.values().remove(this);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			// Player type and index keep their values when the request leaves them out; with no
			// playlist the index defaults to 0.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra("fr.norvivan.dogs.extra.PLAYLIST_ID");
			// A request for a playlist not held yet waits until takePlaylist receives that
			// playlist; the load intent asks for it to be loaded.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				pendingTitle = intent.getStringExtra("fr.norvivan.dogs.extra.TITLE");
				// Sent now so clients show the pending title while the playlist loads.
				broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
				PendingIntent loadIntent = intent.getParcelableExtra("fr.norvivan.dogs.extra.PLAYLIST_LOAD_INTENT");
				try
				{
					if (loadIntent != null)
						loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					error(e.toString());
				}
			}
			else
				play(index);
		}
		else if (getPauseAction().equals(action))
		{
			// Pause applies only while playing; while preparing or stopped it is ignored.
			if (state == State.PLAYING)
			{
				player.pause();
				// The position is kept in the playlist so it outlives a release of the player.
				playlist.currentPosition = player.getCurrentPosition();
				setState(State.PAUSED);
				broadcastPosition(playlist.currentPosition);
			}
		}
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.moveToPrevious())
				play(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		// Not restarted after being killed; a client has to send play again.
		return START_NOT_STICKY;
	}
	
	/**
	 * Resumes the track if it is the paused one, otherwise plays it from its start.
	 */
	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// The paused track resumes where it stopped, without preparing again.
		if (state == State.PAUSED && AudioItem.isSame(item, playlist.getItem(index)))
		{
			player.start();
			setState(State.PLAYING);
			return;
		}
		// The previous player is freed before a new one is made; release also sets the state to
		// STOPPED.
		release();
		playlist.setCurrentIndex(index);
		item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.audioFolder;
				AssetFileDescriptor afd =
				getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player needs the descriptor only during setDataSource, so it is closed right
				// after.
				afd.close();
			}
			else
				player.setDataSource(item.uri);
			// Prepared asynchronously; onPrepared starts playback.
			player.prepareAsync();
			setState(State.PREPARING);
		}
		catch (Exception e)
		{
			// A failure stops and reports the error, but the track change below is still
			// broadcast.
			error(e.toString());
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}
	
	private void stop()
	{
		// Stopping twice does nothing, so no repeated broadcasts.
		if (state == State.STOPPED)
			return;
		release();
		if (playlist != null)
			playlist.currentPosition = 0;
		setState(State.STOPPED);
		broadcastPosition(0);
	}
	
	private void release()
	{
		if (player != null)
			player.release();
		player = null;
		item = null;
		// Resets the state with no broadcast; callers broadcast the state they move to.
		state = State.STOPPED;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.PLAYING);
	}
	
	/**
	 * One track repeating plays it again; otherwise the next one plays when repeating all (which
	 * wraps) or advancing, and playback stops when there is none.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Playlist.RepeatMode repeatMode = getRepeatMode();
		if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
			mp.start();
		else if ((autoAdvance || repeatMode == Playlist.RepeatMode.ALL_TRACKS)
		&& playlist.moveToNext(Playlist.ChangeReason.MANUAL))
			play(playlist.getCurrentIndex());
		else
			stop();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		error("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
	
	private void error(String message)
	{
		release();
		setState(State.STOPPED);
		broadcast(new Intent(BROADCAST_ERROR).putExtra("fr.norvivan.dogs.extra.ERROR_MESSAGE",
		getString(R.string.unable_to_play, message)));
	}
	
	private void setState(State newState)
	{
		state = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("fr.norvivan.dogs.extra.STATE", state.name())
		.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}
	
	private void broadcastPosition(int position)
	{
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("fr.norvivan.dogs.extra.SEEK_POSITION", position));
	}
	
	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
	
	/**
	 * Milliseconds into the playing or paused track; -1 when there is none.
	 */
	public int getSeekPosition()
	{
		// Only a prepared player is read; while preparing or stopped the answer is -1.
		return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
	}
	
	/**
	 * Playing, or preparing to.
	 */
	public boolean isPlaying()
	{
		return state == State.PLAYING || state == State.PREPARING;
	}
	
	public boolean isPaused()
	{
		return state == State.PAUSED;
	}
	
	public boolean isStopped()
	{
		return state == State.STOPPED;
	}
	
	/**
	 * Playing or paused on a track that is not an asset of the app.
	 */
	public boolean isStreaming()
	{
		return !isStopped() && item != null && !item.isAsset();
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
	
	/**
	 * Takes the current track back to its start.
	 */
	public void reset()
	{
		if (playlist != null)
			playlist.currentPosition = 0;
		if (state == State.PLAYING || state == State.PAUSED)
			player.seekTo(0);
		broadcastPosition(0);
	}
	
	public boolean hasNowPlaying()
	{
		// A request waiting for its playlist counts as now playing.
		return !isStopped() || pendingPlaylistId != null;
	}
	
	/**
	 * Artist, album and title of the track, those it has; the title of a track waiting for its
	 * playlist; no_track when there is none.
	 */
	public String getNowPlayingText()
	{
		if (isStopped())
			return pendingPlaylistId != null && pendingTitle != null ? pendingTitle : getString(R.string.no_track);
		StringBuilder text = new StringBuilder();
		for (String part : new String[]{item.artist, item.album, item.title})
		{
			if (part != null && part.length() > 0)
				text.append(text.length() > 0 ? " - " : "").append(part);
		}
		// Example: artist "A" and title "T" with no album give "A - T"; with none of the three the
		// uri stands.
		return text.length() > 0 ? text.toString() : item.uri;
	}
	
	/**
	 * The track the player holds, or else the playlist's current one.
	 */
	public AudioItem getCurrentItem()
	{
		return item != null ? item : playlist != null ? playlist.getCurrentItem() : null;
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
	
	/**
	 * A playlist the manager loaded: a service waiting for it plays its track, one playing it takes
	 * the new copy.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		updatePlaylist(playlist);
	}
	
	/**
	 * A new copy of a playlist: each running service playing it (isSameAs) takes it, on the main
	 * thread, keeping its current track.
	 */
	static void updatePlaylist(final Playlist playlist)
	{
		// Posted to the main thread, where the services' state is otherwise changed, so this can
		// be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (AudioService service : running.values())
					service.takePlaylist(playlist);
			}
		});
	}
	
	private void takePlaylist(Playlist newPlaylist)
	{
		// A waiting request comes first: its track plays in the new playlist.
		if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId))
		{
			playlist = newPlaylist;
			pendingPlaylistId = null;
			play(pendingTrack);
		}
		else if (newPlaylist.isSameAs(playlist) && newPlaylist != playlist)
		{
			// The index is copied before the swap so the current track stays put.
			newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
			playlist = newPlaylist;
		}
	}
}
