/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service,
 * with cache state kept by a bound audio cache service. onStart binds both services and registers
 * three local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync,
 * unbinds the services and unregisters the receivers. The playlist is either built here from
 * string-array resources, or loaded or expanded by a playlist manager service that reports back by
 * broadcast, after which the activity swaps in the new list and hands it to the audio service.
 * Context menu actions play, pause, stop, download, cancel or delete tracks, show track info
 * through a progress dialog followed by an info dialog, share text, or set a track as a ringtone,
 * notification or alarm sound. Setting a sound goes through a write-settings then storage
 * permission chain, and the request waits in pendingPermissionRequest and pendingPermissionIndex
 * between steps.
 */
package fr.norvivan.dogs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio47619 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	/*
	 * Dialogs
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	
	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them. The progress dialog with this id is replaced by the info dialog in showTrackInfo,
	 * which removes it before showing TRACK_INFO_DIALOG_ID.
	 */
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	
	/**
	 * Storage permission request codes, one per sound type. The code is handed to
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell from the code
	 * alone which sound type to set.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_SET_RINGTONE = 1;
	
	private static final int STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	
	private static final int STORAGE_PERMISSION_REQUEST_SET_ALARM = 3;
	
	/**
	 * Sound type values sent to SetRingtoneService under RINGTONE_TYPE; getSoundTypeName accepts
	 * only 1, 2 and 4 and throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	
	private static final int RINGTONE_TYPE_ALARM = 4;
	
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult uses it to resume the pending sound request.
	 */
	private static final int REQUEST_WRITE_ANDROID_SETTINGS = 50;
	
	/*
	 * Misc Constants
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	/*
	 * Static variables that we retain during runtime changes
	 */
	private static boolean firstLaunch = true;
	
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether a feature is enabled.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	
	/*
	 * Additional member variables
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Assigned in onServiceConnected and cleared in onDestroy. It stays null until the bind
	 * completes, which is why callers check it before use.
	 */
	private AudioService audioService;
	
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Started on each cache service connection and cancelled in onStop so it does not run against
	 * a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated by onCreateDialog for the info dialog and filled in by onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset from its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the info dialog's description, saved across recreation and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * Texts shown by the info dialog. onPrepareDialog hides a section when its text is null or
	 * empty, and every one of these is saved in onSaveInstanceState.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the fetch, and it is kept across recreation under
	 * the GettingTrackInfo key.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and updateTrackInfo.
	 */
	TrackSource pendingTask;
	
	/**
	 * Uri for which the live-stream stats fetch is skipped; isNewHtml compares against it, and it
	 * survives recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the playlist comes from the playlist manager rather than from the resource arrays;
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Asks for track 0 to play once both the service and the playlist are ready; onCreate sets it
	 * false and each place that acts on it clears it afterwards.
	 */
	private boolean autoPlayOnConnect;
	
	/**
	 * Set by onRetainCustomNonConfigurationInstance while the activity is torn down for a
	 * configuration change, so onDestroy and onUserLeaveHint leave playback running; onPause
	 * clears it.
	 */
	private boolean retaining;
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh action whose expanded action view shows progress; null when the menu has no refresh
	 * item or has not been built yet.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Remembers a progress request made while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can start it once the item exists.
	 */
	private boolean progressStarted;
	
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefresh;
	
	/**
	 * True while the info dialog should show track info; onPrepareDialog fills the dialog only
	 * when it is set, and the dialog's own buttons clear it.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	
	private AudioCacheService audioCacheService;
	
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView trackTitleView;
	
	private int toolbarColor;
	
	/**
	 * Kept and reused by setRepeatMode, so repeated taps on the repeat button update one toast
	 * instead of creating a new one each time.
	 */
	private Toast toast = null;
	
	private int primaryTextColor = -536870913;
	
	private int secondaryTextColor = -536870913;
	
	/**
	 * Last text put in the track title view; saved in onSaveInstanceState and reapplied in
	 * onCreate.
	 */
	private String statusText;
	
	/**
	 * serviceStarting keeps onStart from binding a second time while a bind is already in flight;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	
	private boolean serviceStarting = false;
	
	/**
	 * Feature switches for the context menu: populateContextMenu adds an entry only when its flag
	 * is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	/**
	 * When true the share item is forced into the toolbar as an icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareActionVisible = true;
	
	/**
	 * Blink state that blinkTask flips on every run.
	 */
	private boolean titleVisible = false;
	
	/**
	 * Created on the thread that constructs the activity, so runnables posted through it run
	 * there; showTrackInfo and the info fetch use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured in onCreate; onPause compares the current rotation with it to tell
	 * a rotation from the user leaving.
	 */
	private int rotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
	 * once the service and the playlist are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Position of this class in the activity_000_classes array, or -1 when no entry matches; the
	 * share text uses it to look up the activity title.
	 */
	int activityIndex = -1;
	
	/**
	 * A sound request waiting for a permission, as a request code plus a track index; -1 in either
	 * means nothing is pending. Both survive the dialog, the settings screen and the permission
	 * callback, and are reset together.
	 */
	private int pendingPermissionRequest = -1;
	
	private int pendingPermissionIndex = -1;
	
	// Interfaces
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object; the null check below covers
			// the case where it yields nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// Nothing to reconcile until onCreate or a playlist broadcast has set playlist; in
			// that case refreshAdapter handles autoplay later.
			if (playlist != null && audioService != null)
			{
				// If it's playing a different playlist, switch to that one instead
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service already holding a non-empty list keeps it. Ours is replaced by the
				// service's instance only when isSameAs says they match; otherwise both lists are
				// left as they are.
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					// If playlists are compatible, use service's copy
					if (playlist.isSameAs(svcPlaylist))
					{
						// Sharing the service's instance means the list on screen reads the same
						// object the service plays from, and the adapter is pointed at it too.
						playlist = svcPlaylist;
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				
				// Otherwise, set it to play our current one
				else
				{
					// The service had no list, or an empty one, so it takes ours with the same
					// player type and auto-advance setting used when adopting its copy.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
				}
				
				// autoPlayTrack takes precedence over autoPlayOnConnect; both are cleared after
				// the first play so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				}
				else if (autoPlayOnConnect)
				{
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			// The cache map file is brought to audio_cache.dat. A current map under another
			// non-empty filename is registered and saved under that name before switching; a map
			// with no filename switches with the flag set to true; a service with no map at all
			// switches with false.
			cacheBound = true;
			
			AudioCacheService cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0)
			{
				// If the filename has changed, load the cache if it exists
				if (cacheService.currentMap != null)
				{
					if (!"audio_cache.dat".equals(cacheService.currentFilename))
					{
						if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0)
						{
							AudioCacheService.registerMap(cacheService.currentFilename, cacheService.currentMap);
							cacheService.startSave(cacheService.currentFilename);
							cacheService.switchCurrentMap("audio_cache.dat", false);
						}
						else
						{
							cacheService.switchCurrentMap("audio_cache.dat", true);
						}
					}
				}
				else
				{
					cacheService.switchCurrentMap("audio_cache.dat", false);
				}
			}
			
			// If we have a filename, try to load the cached version
			if ("Audio47619_cache.dat".length() > 0)
			{
				if (!AudioCacheService.isNotFound(cacheService, "Audio47619_cache.dat") &&
				!"Audio47619_cache.dat".equals(cacheService.currentFilename))
				{
					Intent localIntent = new Intent(cacheService, AudioCacheLoader.class);
					localIntent.putExtra("fr.norvivan.dogs.extra.FILENAME", "Audio47619_cache.dat");
					localIntent.putExtra("fr.norvivan.dogs.extra.MERGE_AND_DELETE", true);
					cacheService.startService(localIntent);
				}
			}
			
			// Bring the cache states in line with the playlist
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio47619.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The pending loader belongs to the connection and is dropped with it.
			pendingLoader = null;
		}
	};
	
	private AudioCacheListener pendingLoader;
	
	// Toggles the visibility of the current time view
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run shows or hides the time view by the current flag and then flips it, so
			// running this periodically makes the time blink; until the view has been found it
			// does nothing.
			if (currentTimeView != null)
			{
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	// Updates the seek bar and the current time while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms while the service is playing, and stops once
			// playback stops or onStop clears seekBar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getSeekPosition();
					// -1 means the service has no position: the bar still receives -1 and the time
					// text reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio47619.this.seekBarUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Broadcast receiver for audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure this intent is relevant to this playlist
			String action = intent.getAction();
			// Broadcasts about another playlist, errors included, are ignored while the service is
			// not playing this activity's list.
			if (!isPlayingCurrentPlaylist())
				return;
			
			// start, pause, stop, or resume
			if ("fr.norvivan.dogs.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("fr.norvivan.dogs.extra.STATE");
				intent.getIntExtra("fr.norvivan.dogs.extra.PLAYER_TYPE", 0);
				
				// Update button state, play/pause item in action bar, and total track time
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// A full refresh lets the adapter redraw play state on every row, since the
				// changed row is not known here.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			// String combining artist, album, track
			else if ("fr.norvivan.dogs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			
			}
			
			// Track position changed
			else if ("fr.norvivan.dogs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int newPosition = intent.getIntExtra("fr.norvivan.dogs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					
					// The time view is looked up on first use and cached in currentTimeView for
					// later broadcasts.
					if (currentTimeView == null)
						currentTimeView = findViewById(R.id.time_current);
					if (currentTimeView != null)
					{
						String duration = TimeFormat.format(newPosition);
						currentTimeView.setText(duration);
					}
				}
			}
			
			// Track changed
			else if ("fr.norvivan.dogs.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			
			// Error
			else if ("fr.norvivan.dogs.broadcast.ERROR".equals(action))
			{
				// Errors reach the user through the track title view; a broadcast without a
				// message leaves it unchanged.
				String errorText = intent.getStringExtra("fr.norvivan.dogs.extra.ERROR_MESSAGE");
				if (errorText != null)
					setStatusText(errorText);
			}
		}
	}
	
	/**
	 * Broadcast receiver for audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
	}
	
	/**
	 * Broadcast receiver for PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the service follows the new list only if
				// it held no list or one matching the list being replaced.
				boolean serviceMatchesUs = audioService != null && (audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSameAs(playlist));
				
				// The current repeat and shuffle modes are copied onto the loaded playlist, so the
				// loaded file does not change them.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio47619_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					// updateServicePlaylist returns early when the service plays an unrelated
					// list; the serviceMatchesUs branch below then still hands the new list to a
					// service that matched the old one.
					updateServicePlaylist(playlist);
					
					refreshAdapter();
					
					// The loaded copy is saved back right away; the expanded branch skips this
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (serviceMatchesUs)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved copy could be loaded, the manager is asked to build the playlist
				// from the resource arrays instead.
				expandPlaylist();
			}
			else if ("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceMatchesUs = audioService != null && (audioService.getPlaylist() == null
				|| audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio47619_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					updateServicePlaylist(playlist);
					
					refreshAdapter();
					
					if (serviceMatchesUs)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				
				// Progress stops whether or not a playlist came back.
				stopRefreshProgress();
			}
			else if ("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("fr.norvivan.dogs.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Enum valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expand failure needs action here: it ends the refresh progress that
					// expandPlaylist started.
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Broadcast receiver for SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fr.norvivan.dogs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("fr.norvivan.dogs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Gets a string describing the audio track.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		// Builds the share text as title followed by album, artist and year in parentheses,
		// leaving out empty parts and dropping the parentheses when all three are empty. For
		// example title Bark, artist Rex and no album or year give Bark (Rex).
		String audioName = "";
		if (item != null)
		{
			audioName = item.title;
			if (audioName != null && audioName.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					audioName = audioName + " (";
					
					if (hasAlbum)
					{
						audioName = audioName + album;
						if (hasArtist)
						{
							audioName = audioName + ", " + artist;
						}
						if (hasYear)
						{
							audioName = audioName + ", " + year;
						}
					}
					else if (hasArtist)
					{
						audioName = audioName + artist;
						if (hasYear)
						{
							audioName = audioName + ", " + year;
						}
					}
					else if (hasYear)
					{
						audioName = audioName + year;
					}
					
					audioName = audioName + ")";
				}
				
				// The uri is added after a title only when the item says it is shareable; the
				// untitled branch below already uses the uri as the whole name.
				if (item.hasShareableUri())
				{
					if (audioName.length() > 0)
						audioName += " ";
					audioName += item.uri;
				}
			}
			else
			{
				// With no title, the uri alone is the name, and an item with neither gives an
				// empty name.
				audioName = "";
				String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0)
				{
					audioName = item.uri;
				}
			}
		}
		
		// The name is always wrapped in the listening_to string; a null item gives that string
		// with an empty name.
		return getString(R.string.listening_to, audioName);
	}
	
	private void checkStoragePermission(int permissionRequest, final int contextMenuItemId)
	{
		// The request is stored first because the dialog listeners and onRequestPermissionsResult
		// read it from these fields rather than from arguments.
		pendingPermissionRequest = permissionRequest;
		pendingPermissionIndex = contextMenuItemId;
		if (ContextCompat
		.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write to storage
				showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio47619.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
				
				// Returns without setting the sound; once the user answers,
				// onRequestPermissionsResult sets it.
				return;
			}
			
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			
			return;
		}
		
		// Permission is already held, so the sound is set at once and the pending request is
		// cleared.
		switch (permissionRequest)
		{
			case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
				setAsSound(contextMenuItemId, RINGTONE_TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION:
				setAsSound(contextMenuItemId, RINGTONE_TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_REQUEST_SET_ALARM:
				setAsSound(contextMenuItemId, RINGTONE_TYPE_ALARM);
				break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}
	
	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager to load the saved JSON copy, passing maxAge as
		// MAX_AGE_MILLISECS; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent localIntent =
		new Intent("fr.norvivan.dogs.Audio47619.PlaylistManager.action.LOAD", null, this, Audio47619_PlaylistManager.class);
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.FILENAME", "Audio47619_playlist.json");
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(localIntent);
	}
	
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Fetch state is cleared at once so the progress dialog's cancel listener and onDestroy
		// find no task to cancel; the dialog swap itself is posted to the handler.
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(
			new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					
					// ListenerStats.empty() is compared by reference, so only the very instance it
					// returns counts as no stats.
					if (stats != null && stats != ListenerStats.empty())
					{
						String crlf = System.getProperty("line.separator");
						// With a current song, the title becomes the item title, two line
						// separators and the song title; with none it is the item title alone.
						trackInfoTitle = stats.getSongTitle().length() > 0 ?
						item.title + crlf + crlf + stats.getSongTitle() : item.title;
						
						// A nonzero status reads as online, zero as offline, followed by one line
						// each for listeners, peak, maximum and bitrate.
						String tmp = getString(stats.status != 0 ?
						R.string.metadata_status_online : R.string.metadata_status_offline);
						tmp += crlf + getString(R.string.metadata_current_listeners,
						stats.currentListeners, stats.uniqueListeners);
						tmp += crlf + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						tmp += crlf + getString(R.string.metadata_max_listeners, stats.maxListeners);
						tmp += crlf + getString(R.string.metadata_bitrate, stats.bitrate);
						trackInfoShoutcast = tmp;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// No tags are read on this path, so the artist, album and year sections will
					// be hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog fills the
					// dialog only when it is true.
					showingTrackInfo = true;
					
					showDialog(TRACK_INFO_DIALOG_ID);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Drops the info dialog of the previous track before new info is shown.
	 */
	void hideTrackInfo()
	{
		// Clearing the flag first means onSaveInstanceState no longer records the dialog as shown
		// and onPrepareDialog will not refill it.
		showingTrackInfo = false;
		removeDialog(TRACK_INFO_DIALOG_ID);
	}
	
	/**
	 * The request is done: clears it and starts the new info at the top, as showTrackInfo does.
	 */
	void updateTrackInfo()
	{
		// Unlike showTrackInfo, this changes no text and shows no dialog.
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Shows the title of the track whose info is shown in the track title view.
	 */
	void populateTrackInfoPreview()
	{
		if (showingTrackInfo && trackInfoTitle != null)
			setStatusText(trackInfoTitle);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio47619_activity_title); //$NON-NLS-1$
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard"; //$NON-NLS-1$
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return adHelper.isEnabled(this, "material"); //$NON-NLS-1$
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_ANDROID_SETTINGS:
			{
				// Back from the write-settings screen: if the grant was given, the pending sound
				// request moves on to the storage permission check; otherwise it is dropped.
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
						checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
		}
		// The superclass sees every result, this request code included.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		int viewId = v.getId();
		
		// Play button
		if (R.id.play == viewId)
		{
			if (audioService != null)
			{
				// The service is given this activity's playlist and told to play from its current
				// index, or from 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent localIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				localIntent.putExtra("fr.norvivan.dogs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				localIntent.putExtra("fr.norvivan.dogs.extra.PLAYER_TYPE", 1);
				startService(localIntent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		
		// Pause button
		else if (R.id.pause == viewId)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		
		// Stop button
		else if (R.id.stop == viewId)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		
		// Prev button
		else if (R.id.prev == viewId)
		{
			// When the service is not playing this list, prev and next only move our selection and
			// redraw the rows, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			}
		}
		
		// Next button
		else if (R.id.next == viewId)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToNext(Playlist.ChangeReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			}
		}
		
		// Manual shuffle button
		else if (R.id.indicator_shuffle == viewId)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			String message = "";
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		
		// Manual repeat button
		else if (R.id.indicator_repeat == viewId)
		{
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode
			// updates the service, the playlist and the saved preference and shows the message.
			Playlist.RepeatMode mode = getRepeatMode();
			String message = "";
			switch (mode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// populateContextMenu puts the track position in the item id and the action in the group
		// id.
		int menuItemIndex = item.getItemId();
		// -1 means the item carries no track position, so it is left to the superclass.
		if (menuItemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		boolean consumed = true;
		
		int menuGroupId = item.getGroupId();
		switch (menuGroupId)
		{
			// Track info
			case 6:
				// Track info only stores the item and shows the progress dialog; onPrepareDialog
				// for that dialog starts the actual fetch.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null)
					{
						audioItem.trackType.isLiveStream();
						pendingItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				consumed = true;
				break;
			case 1:
				if (ringtoneEnabled)
				{
					// On API 23 and above the write-settings grant comes first;
					// requestWriteSettingsPermission returns through onActivityResult, which then
					// runs checkStoragePermission.
					if (canWriteSettings())
						checkStoragePermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, menuItemIndex);
					else
						requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE,
						menuItemIndex);
					consumed = true;
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						checkStoragePermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION, menuItemIndex);
					else
						requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION,
						menuItemIndex);
					consumed = true;
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						checkStoragePermission(STORAGE_PERMISSION_REQUEST_SET_ALARM, menuItemIndex);
					else
						requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_SET_ALARM, menuItemIndex);
					consumed = true;
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					
					AudioItem audioItem = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							// If the item has no usable name, the share text falls back to the
							// activity title.
							String audioName = formatNowPlaying(audioItem);
							if (audioName.length() == 0)
							{
								audioName = getString(R.string.listening_to,
								ActivityTitles.getTitle(this, Audio47619.this.activityIndex));
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, audioName);
						}
						else
						{
							Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
					
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
					
					consumed = true;
				}
				break;
			default:
				switch (menuGroupId)
				{
					case 11:
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(menuItemIndex);
							// Streams and non-downloadable items are skipped. break is reached
							// only on the download path, and every other path still ends with
							// consumed set to true.
							if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream())
							{
								// Download then play: the PLAY intent is wrapped in a
								// PendingIntent handed to the cache service as AUTOPLAY_INTENT,
								// together with a second PendingIntent that reloads the saved
								// playlist. Each gets a fresh IdGenerator request code, so the
								// platform does not hand back an earlier PendingIntent that
								// matches the same intent.
								int requestCode = IdGenerator.next();
								Intent intent =
								new Intent("fr.norvivan.dogs.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("fr.norvivan.dogs.extra.TRACK_INDEX", menuItemIndex);
								intent.putExtra("fr.norvivan.dogs.extra.PLAYER_TYPE", 1);
								if (playlist != null)
								{
									intent.putExtra("fr.norvivan.dogs.extra.PLAYLIST_ID",
									playlist.id);
								}
								intent.putExtra("fr.norvivan.dogs.extra.PLAYLIST_MANAGER_PREFIX",
								Audio47619_PlaylistManager.getActionPrefix());
								if (playlistItem.title != null && !playlistItem.title.isEmpty())
								{
									intent.putExtra("fr.norvivan.dogs.extra.TITLE", playlistItem.title);
								}
								PendingIntent pendingIntent = null;
								
								Intent updatePlaylistIntent =
								Audio47619_PlaylistManager.createLoadIntent(this, "Audio47619_playlist.json");
								PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(),
								updatePlaylistIntent, 0);
								intent.putExtra("fr.norvivan.dogs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
								pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								
								if (pendingIntent != null)
								{
									// Without a bound cache service the DOWNLOAD action is sent by
									// intent; otherwise the service is called directly.
									if (audioCacheService == null)
									{
										intent = new Intent("fr.norvivan.dogs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
										intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", playlistItem.uri);
										intent.putExtra("fr.norvivan.dogs.extra.AUTOPLAY", true);
										intent.putExtra("fr.norvivan.dogs.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									else
									{
										audioCacheService.downloadItem(playlistItem.uri, false, true,
										pendingIntent);
									}
									
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
								}
								
								break;
							}
							else
							{
								consumed = true;
							}
						}
						consumed = true;
						break;
					case 12:
						// Download without autoplay, by direct call when the cache service is
						// bound and by intent otherwise.
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(menuItemIndex);
							if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(playlistItem.uri);
								}
								else
								{
									Intent intent =
									new Intent("fr.norvivan.dogs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
									intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("fr.norvivan.dogs.extra.AUTOPLAY", false);
									startService(intent);
								}
								
								break;
							}
							else
							{
								consumed = true;
							}
						}
						consumed = true;
						break;
					case 13:
						// A download can be cancelled only while its entry is QUEUED or
						// DOWNLOADING; FileDownloader gets the uri, the current time and the cache
						// filename.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem playlistItem = playlist.getItem(menuItemIndex);
							if (playlistItem != null)
							{
								AudioCacheService cacheService = audioCacheService;
								String fileUri = playlistItem.uri;
								if (cacheService.currentMap != null && fileUri != null && fileUri.length() > 0)
								{
									CacheItem.CacheState cacheState = cacheService.currentMap.getState(fileUri);
									if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
									{
										Intent serviceIntent =
										new Intent("fr.norvivan.dogs.FileDownloader.action.CANCEL", null,
										cacheService.getApplicationContext(), FileDownloader.class);
										serviceIntent.putExtra("fr.norvivan.dogs.extra.FROM_URI", fileUri);
										serviceIntent.putExtra("fr.norvivan.dogs.extra.TIMESTAMP",
										System.currentTimeMillis());
										serviceIntent.putExtra("fr.norvivan.dogs.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFilename);
										cacheService.startService(serviceIntent);
									}
								}
							}
						}
						consumed = true;
						break;
					case 14:
					case 15:
						// Both groups start the track at this position.
						playTrack(menuItemIndex);
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause acts only when the service plays our list and the tapped row is
						// its current index; any other row does nothing.
						if (audioService != null && playlist != null)
						{
							boolean isCurrentPlaylist =
							playlist != null && playlist.isSameAs(audioService.getPlaylist());
							
							boolean playingThisOne = isCurrentPlaylist && playlist.isCurrentIndex(menuItemIndex);
							if (playingThisOne)
							{
								audioService.playerType = 1;
								audioService.setAutoAdvance(false);
								Intent localIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(localIntent);
								break;
							}
							else
							{
								consumed = true;
							}
						}
						consumed = true;
						break;
					case 17:
						// Stop follows the same rule as pause: only the current row of the list
						// the service is playing.
						if (audioService != null && playlist != null)
						{
							boolean isCurrentPlaylist =
							playlist != null && playlist.isSameAs(audioService.getPlaylist());
							
							boolean playingThisOne = isCurrentPlaylist && playlist.isCurrentIndex(menuItemIndex);
							if (playingThisOne)
							{
								audioService.playerType = 1;
								audioService.setAutoAdvance(false);
								Intent localIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(localIntent);
								break;
							}
							else
							{
								consumed = true;
							}
						}
						consumed = true;
						break;
					case 18:
						// Saved progress is reset to 0; for the playing track the service is also
						// reset. The rows redraw only if something changed.
						if (audioService != null && playlist != null)
						{
							boolean isCurrentPlaylist =
							playlist != null && playlist.isSameAs(audioService.getPlaylist());
							
							boolean playingThisOne = isCurrentPlaylist && playlist.isCurrentIndex(menuItemIndex);
							boolean shouldRefresh = false;
							if (playingThisOne)
							{
								audioService.playerType = 1;
								audioService.setAutoAdvance(false);
								audioService.reset();
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
								}
								shouldRefresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
								shouldRefresh = true;
							}
							
							if (shouldRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
								break;
							}
							else
							{
								consumed = true;
							}
						}
						consumed = true;
						break;
					case 19:
						// Deletes the cached copy, by direct call when the cache service is bound
						// and by intent otherwise.
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(menuItemIndex);
							if (playlistItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteItem(playlistItem.uri);
								}
								else
								{
									Intent intent =
									new Intent("fr.norvivan.dogs.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
									intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", playlistItem.uri);
									startService(intent);
								}
								
								break;
							}
							else
							{
								consumed = true;
							}
						}
						consumed = true;
						break;
					default:
						// Any other group is left to the superclass, whose answer is returned.
						consumed = super.onContextItemSelected(item);
						break;
					
				}
				
				break;
		}
		
		return consumed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(Audio47619.this);
		
		// Set window title
		setToolbarTitle(R.string.Audio47619_activity_title);
		
		// Initialize recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Get the activity index in our list
		if (activityIndex == -1)
		{
			String[] alternateClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String myClassName = this.getClass().getName();
			String prefix = getPackageName() + "."; //$NON-NLS-1$
			activityIndex = -1;
			for (int index = 0, count = alternateClassNames.length; index < count; ++index)
			{
				if (myClassName.equals(prefix + alternateClassNames[index]))
				{
					activityIndex = index;
					break;
				}
			}
		}
		
		// A pending info request forces a fresh playlist load with max age 0 below.
		boolean intentHandled = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			lastBadHtml =
			savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (pendingItem != null)
				intentHandled = true;
				
			trackInfoTitle =
			savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum =
			savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist =
			savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear =
			savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast =
			savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription =
			savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY =
			savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText =
			savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			// The saved status text is shown again in the track title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			
			progressStarted =
			savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefresh =
			savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayOnConnect = false;
		
		// If playlist is being loaded, register for update
		if (Audio47619_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Without saved state both flags are computed here; with it they were already restored
			// above.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(Audio47619.this);
			if (Audio47619_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// Otherwise, if playlist is flagged as expandable, see if an older copy exists
		else if (playlistExpandable = Playlist.isExpandable(Audio47619.this))
		{
			needRefresh = true;
			// A saved copy up to one day old is reused, but 0 is passed while a dialog is shown or
			// an info request is pending.
			loadPlaylist(showingTrackInfo || intentHandled ? 0 : ONE_DAY_MILLISECS);
		}
		
		// Otherwise, populate list from resources
		else
		{
			Playlist.Builder builder = new Playlist.Builder(this);
			builder.id = "Audio47619/playlist_392278_266178_47619";
			builder.source = Playlist.Builder.Source.RESOURCES;
			Resources res = getResources();
			builder.addTracks(
			res.getStringArray(R.array.Audio47619_track_files),
			res.getStringArray(R.array.Audio47619_track_titles),
			res.getStringArray(R.array.Audio47619_track_descriptions),
			res.getStringArray(R.array.Audio47619_track_types));
			builder.type = Playlist.PlaylistType.MANUAL;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.className = getClass().getName();
			playlist = builder.build();
			
			// Builds or updates the adapter, restores the saved scroll position and handles
			// autoplay if the service is already connected.
			refreshAdapter();
		}
		
		// Register the volume control as our stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ad
		final LinearLayout adContainer =
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);
		
		// Get the initial rotation
		Display display =
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Kept for onPause to tell a rotation from the user leaving.
			rotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog, which runs each time
				// the dialog is shown, fills it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				// Both listeners clear showingTrackInfo so the dialog is not restored after
				// recreation.
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID:
			{
				// Cancelling this dialog cancels a running fetch and clears its state; with no
				// task yet the dialog simply closes.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = pd;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		MenuItem shareItem;
		if (shareActionVisible)
		{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item stays only when needRefresh is set, and a progress request made before
		// the menu existed is replayed now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adContainer =
		findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);
	}
	
	@Override
	protected void onDestroy()
	{
		/*
		 * Stop playback when activity is destroyed
		 */
		if (audioService != null)
		{
			// During a configuration change retaining is true and playback continues.
			if (!retaining)
			{
				if (audioService.isPlaying())
				{
					startService(new Intent(audioService.getStopAction(), null, Audio47619.this, audioService.getClass()));
				}
			}
		}
		
		// Cancel getting track info task
		if (pendingTask != null)
		{
			// The fetch is cancelled so its callbacks do not touch a destroyed activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before expanding because refreshAdapter restores it
				// when the expanded list arrives.
				saveScrollPosition();
				
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			case R.id.shuffle_mode_off:
			{
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				consumed = false;
				break;
			}
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					// A null message changes the mode without a toast; without a playlist the item
					// goes to the superclass.
					setRepeatMode(repeatMode, null);
				}
				else
				{
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
				}
				else
				{
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
				}
				else
				{
					consumed = false;
				}
				break;
			/*
			 * Share version of now playing string with SEND intent
			 */
			case R.id.share:
			{
				String shareText = "";
				
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, followed by a shareable uri; otherwise our current item; otherwise
				// the activity title.
				if (audioService != null && audioService.hasNowPlaying())
				{
					String audioName = audioService.getNowPlayingText();
					if (audioName != null && audioName.length() > 0
					&& !audioName.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, audioName);
					}
					
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
					ActivityTitles.getTitle(Audio47619.this, activityIndex));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				startActivity(sendIntent);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio47619.this, audioService.getClass()));
				}
				break;
			}
			
			// No current track
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
				break;
			default:
				consumed = false;
				break;
		}
		
		// Items handled here return true directly; the rest go to the superclass.
		if (consumed)
		{
			return consumed;
		}
		
		consumed = super.onOptionsItemSelected(item);
		
		return consumed;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stop playback unless the display was rotated
		if (audioService != null && audioService.isPlaying())
		{
			Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int newRotation = display.getRotation();
				// An unchanged rotation means the pause is not a rotation, so playback is stopped.
				if (rotation == newRotation)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio47619.this, audioService.getClass()));
				}
			}
		}
		
		saveScrollPosition();
		
		// Cleared here because onRetainCustomNonConfigurationInstance runs after onPause during a
		// configuration change and sets it again.
		retaining = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				// Nothing is filled in unless showingTrackInfo is set or the view has been
				// inflated.
				if (!showingTrackInfo)
					break;
					
				if (trackInfoView == null)
					break;
					
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or null title shows the track_has_no_title text instead.
					String title =
					trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				
				View artistHeading =
				trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
				trackInfoView.findViewById(R.id.artist_text);
				// Each section has a heading, a divider line and a text view; all three are shown
				// when the text is non-empty and set to GONE otherwise. The same rule repeats for
				// album, year, stats and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				
				View albumHeading =
				trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
				trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				
				View yearHeading =
				trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
				trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading =
				trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
				trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				
				View descriptionHeading =
				trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
				trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
				trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView =
						trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling now would use the old text's height.
							scrollView.post(
							new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				
				break;
			
			case GETTING_TRACK_INFO_DIALOG_ID:
				// The fetch starts from dialog preparation, so every showDialog of the progress
				// dialog starts one new task.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams fetch listener stats from the uri unless it equals lastBadHtml,
					// in which case the dialog opens at once with no stats.
					if (item.trackType.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							UrlMetadataTask task = new UrlMetadataTask(new StreamStatsCallback(this, item),
							new TrackInfoFailed(this));
							pendingTask = task;
							task.execute(item.uri);
						}
						else
							showTrackInfo(item, ListenerStats.empty());
					}
					else
					{
						pendingItem = item;
						TrackTagsListener listener = new TrackTagsCallback(this, item);
						
						// Asset tracks are read from the assets folder, under the playlist's
						// audioFolder when it is set; for example folder sounds and file bark.mp3
						// open sounds/bark.mp3.
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener, new TrackInfoFailed(this));
							pendingTask = task;
							try
							{
								String fileName = item.uri;
								String folder = playlist.audioFolder;
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new UntaggedTrackInfo(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener, new TrackInfoFailed(this));
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to fetch, the dialog is closed; removal is posted so it runs
					// after preparation finishes.
					if (handler != null)
					{
						handler.post(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Resolve and check appropriate repeat mode menu item
		Playlist.RepeatMode repeatMode = getRepeatMode();
		// Starts from the OFF item; ONE_TRACK and ALL_TRACKS select their own item in the repeat
		// submenu.
		int id = R.id.repeat_mode_off;
		switch (repeatMode)
		{
			case ONE_TRACK:
				id = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				id = R.id.repeat_mode_all;
				break;
		}
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		// Call super method
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
			{
				// The sound type comes from the request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, RINGTONE_TYPE_RINGTONE);
				break;
			}
			case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			}
			case STORAGE_PERMISSION_REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionIndex, RINGTONE_TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared for every request code, granted or not, after the sound
		// has been set.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only an expandable playlist is re-read: EXPANDED re-expands it, SAVED reloads a copy up
		// to a day old, and any other status leaves the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio47619_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY_MILLISECS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change teardown so onDestroy leaves playback running.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Written only while a fetch is pending, so a missing key restores pendingItem as null.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		// The scroll offset is read from the live dialog; when no dialog is shown the key is not
		// written and restores as 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		outState.putBoolean("StartProgressWhenActionReady", progressStarted); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefresh); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind audio service
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			
			Intent localIntent =
			new Intent("fr.norvivan.dogs.soundboard.action.START",
			null, this, SoundboardService.class);
			localIntent.putExtra("fr.norvivan.dogs.extra.PLAYER_TYPE", 1);
			bindService(localIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind audio cache service
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Register receiver for responses
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.dogs.broadcast.STATE_CHANGED");
			intentFilter.addAction("fr.norvivan.dogs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("fr.norvivan.dogs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("fr.norvivan.dogs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("fr.norvivan.dogs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.dogs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("fr.norvivan.dogs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save playlist if modified
		if (playlistExpandable && !Audio47619_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// Stop cache sync
		if (cacheSyncTask != null)
		{
			// The sync is cancelled because it reads the services that are unbound just below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind audio service
		if (serviceBound)
		{
			// Unbinding happens only when bound, as unbinding a connection that is not bound
			// throws.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		// Unbind audio cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister receiver for responses
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Set these to null so the views are looked up again
		trackTitleView = null;
		seekBar = null;
		
		// Stop progress task
		stopRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int index, int swatchIndex)
	{
		if (index != -1)
		{
			toolbarColor = index;
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		/*
		 * Stop playback when the user leaves the activity
		 */
		if (audioService != null)
		{
			// Leaving by user action stops playback, except during a configuration change.
			if (!retaining)
			{
				if (audioService.isPlaying())
					startService(new Intent(audioService.getStopAction(), null, Audio47619.this, audioService.getClass()));
			}
		}
	}
	
	/*
	 * Support methods
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Asynchronous task that brings the cache states in line with the playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's playlist
		 * and services from a background thread.
		 */
		Audio47619 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			
			Playlist myPlaylist = activity.playlist;
			if (myPlaylist != null && activity.audioCacheService != null)
			{
				// Files are checked only when external storage is mounted; otherwise every cached
				// entry counts as missing.
				String state = Environment.getExternalStorageState();
				boolean checkFileExists = Environment.MEDIA_MOUNTED.equals(
				state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				
				boolean networkAvailable = ConnectivityChecker.isConnected();
				// With the audio service bound, states are also matched to playback; without it
				// only the file checks run.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ?
					activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							
							boolean myCurrent;
							// An item is current when its normalized uri equals that of the
							// service's current item, ignoring case; any null uri makes it not
							// current.
							if (currentItem == null || item.uri == null || currentItem.uri == null)
								myCurrent = false;
							else
							{
								String myKey = AudioItem.normalizeUri(item.uri);
								String key = AudioItem.normalizeUri(currentItem.uri);
								myCurrent = myKey.equalsIgnoreCase(key);
							}
							
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// An entry flagged cached whose file is gone is unpinned; a
								// DOWNLOADED entry not flagged cached is pinned if its file exists
								// and reset to NONE if not.
								if (cacheItem.cached)
								{
									if (!(checkFileExists && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (checkFileExists && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemPinned(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are resumed while the network is up; a PLAYING
								// or STREAMING state on anything the service is not currently
								// playing becomes STOPPED.
								if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								&& (!isCurrentPlaylist || !myCurrent))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other service state it is
							// left untouched.
							if (isCurrentPlaylist && myCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								
								activity.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									// Same file checks as above, without any playback state.
									if (checkFileExists && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemPinned(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (checkFileExists && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemPinned(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			
			// changed tells onPostExecute whether the list needs redrawing.
			return changed;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled())
			{
				// Rows redraw only when some cache state changed.
				if (changed && activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/*
	 * Getters/setters
	 */
	private static String getAnalyticsEventName()
	{
		// Gives soundboard_event.
		return "Soundboard".toLowerCase() + "_event";
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// The saved preference wins, defaulting to OFF; valueOf throws if the stored name is not a
		// RepeatMode.
		SharedPreferences settings = getSharedPreferences("fr.norvivan.dogs.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
			settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
		playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// update playlist and service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
			
		// save choice
		SharedPreferences settings = getSharedPreferences("fr.norvivan.dogs.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the preference synchronously on the calling thread.
				editor.commit();
			}
		}
		
		// show message
		if (message != null && message.length() > 0)
		{
			// The toast is made once and its text replaced on each call.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setStatusText(String text)
	{
		// The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/*
	 * Support methods
	 */
	private boolean isNewHtml(String html)
	{
		// False for null and for the uri recorded in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}
	
	private boolean cachedFileExists(String fileName)
	{
		// The path comes from the cache service, so this is false while the service is unbound or
		// the name is empty.
		return audioCacheService != null && fileName != null && fileName.length() > 0
		&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no phone.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
		(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		
		return hasTelephony;
	}
	
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when no row is fully visible, under
			// listIndex in this activity's own preferences.
			int currentFirstVisible =
			layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentFirstVisible == -1)
				currentFirstVisible = 0;
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings == null)
				return;
			
			// Set values
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", currentFirstVisible);
				editor.commit();
			}
		}
	}
	
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created once, with this activity as its click and context menu listener,
		// and later only given the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restore the scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Autoplay runs here when the playlist arrives after the service connected. It plays only
		// if the service is stopped, or paused on another list; a service playing, or paused on
		// this list, is left alone.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(autoPlayTrack);
				// autoPlayTrack is consumed even when nothing was played.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnConnect)
					return;
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(0);
			}
			autoPlayOnConnect = false;
		}
	}
	
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping what the service is playing, and copies
		// the service's playback position onto the new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.checkInitialized();
				
				// Check whether the service already holds an equivalent playlist
				boolean samePlaylist = false;
				// Our current playlist and the service's are compared field by field; the same
				// instance counts as equal.
				if (playlist != svcPlaylist)
				{
					if (playlist != null)
					{
						samePlaylist = ObjectUtils.equal(svcPlaylist.type, playlist.type)
						&& ObjectUtils.equal(svcPlaylist.id, playlist.id) &&
						ObjectUtils.equal(svcPlaylist.title, playlist.title) &&
						ObjectUtils.equal(svcPlaylist.audioFolder, playlist.audioFolder) &&
						ObjectUtils.equal(svcPlaylist.shuffleMode, playlist.shuffleMode) &&
						ObjectUtils.equal(svcPlaylist.shuffleOrder, playlist.shuffleOrder) &&
						ObjectUtils.equal(svcPlaylist.repeatMode, playlist.repeatMode) &&
						ObjectUtils.equal(svcPlaylist.selectedIndex, playlist.selectedIndex) &&
						ObjectUtils.equal(svcPlaylist.items, playlist.items) && ObjectUtils.equal(svcPlaylist.className, playlist.className);
					}
				}
				else
				{
					samePlaylist = true;
				}
				if (!samePlaylist)
				{
					// The service is playing an unrelated list, so it is left alone.
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					
					// If current track is different, update ours to match
					int serviceTrack = svcPlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at its current
					// item; otherwise the current item is searched in the new list, first by
					// equals and then by uri ignoring case.
					if (serviceTrack == -1 || !AudioItem.isSame(svcPlaylist.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						serviceTrack = -1;
						AudioItem selection = audioService.getCurrentItem();
						if (selection != null)
						{
							if (newPlaylist.items != null)
							{
								for (int index = 0, size = newPlaylist.items.size(); index < size; ++index)
								{
									if (selection.equals(newPlaylist.items.get(index)))
									{
										serviceTrack = index;
										break;
									}
								}
							}
							if (serviceTrack == -1)
							{
								String selectionUri = selection.uri;
								if (newPlaylist.items != null && selectionUri != null)
								{
									for (int index = 0, size = newPlaylist.items.size(); index < size; ++index)
									{
										if (selectionUri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
										{
											serviceTrack = index;
											break;
										}
									}
								}
							}
						}
					}
					// An index not valid for the new list, such as -1 when nothing matched, leaves
					// its current index unchanged.
					if (newPlaylist.isValidIndex(serviceTrack))
						newPlaylist.setCurrentIndex(serviceTrack);
				}
				
				// Keep the service's playback position
				newPlaylist.currentPosition = audioService.getPlaylistPosition();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	private void startRefreshProgress()
	{
		// Without the menu item the request is only recorded; onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else
			progressStarted = true;
	}
	
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}
	
	private void savePlaylist()
	{
		Intent localIntent =
		new Intent("fr.norvivan.dogs.Audio47619.PlaylistManager.action.SAVE", null, this, Audio47619_PlaylistManager.class);
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.FILENAME", "Audio47619_playlist.json");
		// The playlist reaches the manager through its static current playlist, which must be set
		// before the service starts.
		Audio47619_PlaylistManager.setCurrentPlaylist(playlist);
		startService(localIntent);
	}
	
	private void playTrack(int menuItemIndex)
	{
		// The item is looked up through the adapter's playlist, so a position that list does not
		// hold plays nothing.
		if (playlist != null)
			playlist.setCurrentIndex(menuItemIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ?
		(adapter.playlist != null ? adapter.playlist.getItem(menuItemIndex) : null) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoAdvance(false);
			Intent localIntent =
			new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			localIntent.putExtra("fr.norvivan.dogs.extra.TRACK_INDEX", menuItemIndex);
			startService(localIntent);
			
			// Dropped so setStatusText looks the view up again.
			trackTitleView = null;
			
			// If the service is not bound, the same PLAY intent is used to bind it again.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(localIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private void setAsSound(int menuItemIndex, int whichRingtone)
	{
		// Needs mounted external storage; live streams cannot be set, and a ringtone needs a phone
		// while notification and alarm sounds do not.
		boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (available)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(menuItemIndex))
					item = playlist.getItem(menuItemIndex);
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(whichRingtone)), Toast.LENGTH_LONG)
						.show();
						return;
					}
					else if (hasTelephony() || whichRingtone != RINGTONE_TYPE_RINGTONE)
					{
						// SetRingtoneService gets the item, the playlist's audio folder and the
						// sound type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fr.norvivan.dogs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fr.norvivan.dogs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("fr.norvivan.dogs.SetRingtoneService.RINGTONE_TYPE", whichRingtone);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
			}
		}
		else
		{
			Toast.makeText(
			this,
			getString(R.string.unable_to_set_no_external_storage,
			getSoundTypeName(whichRingtone)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int whichRingtone)
	{
		String typeName = null;
		
		switch (whichRingtone)
		{
			case RINGTONE_TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three sound types are valid here.
				throw new IllegalArgumentException("Invalid type: " + whichRingtone);
		}
		
		return typeName;
	}
	
	private void requestWriteSettingsPermission(int permissionType, final int contextMenuItemId)
	{
		pendingPermissionRequest = permissionType;
		pendingPermissionIndex = contextMenuItemId;
		// The request is stored first because the settings screen returns through
		// onActivityResult, which reads it from these fields.
		String permissionRequest = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(permissionRequest,
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this package; the result comes back
						// with REQUEST_WRITE_ANDROID_SETTINGS.
						intent.setData(Uri.parse("package:fr.norvivan.dogs"));
						startActivityForResult(intent, REQUEST_WRITE_ANDROID_SETTINGS);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}
	
	private void showPermissionDialog(String permissionRequest,
	DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		// The negative button is wired to the same listener, which clears the pending request on
		// any non-positive button.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(permissionRequest)
		.setPositiveButton(android.R.string.ok, listener);
		
		// The cancel button uses the same listener
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(onCancelListener).create().show();
	}
	
	private void expandPlaylist()
	{
		Intent localIntent =
		new Intent("fr.norvivan.dogs.Audio47619.PlaylistManager.action.EXPAND", null, getApplicationContext(),
		Audio47619_PlaylistManager.class);
		// A playlist with the same id, modes and class name, and no tracks added, is set as the
		// manager's current playlist before the EXPAND request. The request carries the resource
		// ids of the four track arrays and asks for a save afterwards; the result comes back as a
		// PLAYLIST_EXPANDED broadcast.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio47619/playlist_392278_266178_47619";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio47619_PlaylistManager.setCurrentPlaylist(builder.build());
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47619_track_files);
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47619_track_titles);
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio47619_track_descriptions);
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47619_track_types);
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.FILENAME", "Audio47619_playlist.json");
		localIntent.putExtra("fr.norvivan.dogs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		
		// Progress shows until the PLAYLIST_EXPANDED or ERROR broadcast stops it.
		startRefreshProgress();
	}
	
	/*
	 * Interface methods
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions are ignored.
		if (index < 0)
			return;
		playTrack(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the action as its group id and the track position as its item id, which
		// onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry is offered only on devices with a phone.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}
