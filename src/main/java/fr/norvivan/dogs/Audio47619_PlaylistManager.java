/*
 * Runs playlist work in the background as an IntentService. Load, expand and save intents are
 * handled one at a time on its worker thread, while a cancel intent is acted on at once in
 * onStartCommand on the main thread by flagging the loader and expander kept in fields. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static isX
 * helpers can answer from any context without a service instance. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. The loaded or expanded playlist is
 * kept in a static field that later expand and save intents read.
 */
package fr.norvivan.dogs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47619_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "fr.norvivan.dogs.Audio47619.PlaylistManager.";
    private static final String ACTION_LOAD = "fr.norvivan.dogs.Audio47619.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.norvivan.dogs.Audio47619.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.norvivan.dogs.Audio47619.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.norvivan.dogs.Audio47619.PlaylistManager.action.CANCEL";

    /**
     * Preferences file holding the last status under the STATUS key; readStatus and setStatus
     * share it.
     */
    private static final String PREFS_NAME = "fr.norvivan.dogs.Audio47619.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "fr.norvivan.dogs.Audio47619.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "fr.norvivan.dogs.PlaylistManager.extra.FILENAME";//filename for ACTION_LOAD & ACTION_SAVE
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.dogs.PlaylistManager.extra.MAX_AGE_MILLISECS";//max age for ACTION_LOAD
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.dogs.PlaylistManager.extra.FILES_RES_ID";//keys for ACTION_EXPAND
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.dogs.PlaylistManager.extra.TITLES_RES_ID";//keys for ACTION_EXPAND
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.dogs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";//keys for ACTION_EXPAND
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.dogs.PlaylistManager.extra.TRACK_TYPES_RES_ID";//keys for ACTION_EXPAND
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.dogs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";//boolean for ACTION_EXPAND
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.dogs.PlaylistManager.extra.PLAYLIST_ID";//multiple uses
    private static final String EXTRA_STATUS = "fr.norvivan.dogs.PlaylistManager.extra.STATUS";//status name output values

    /**
     * Applied when a load intent carries no max age; createLoadIntent passes 0, which turns the
     * age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;//one day

    /**
     * Shared by every instance of the service and its callers; set after a successful load or
     * expand, and read by expand and save.
     */
    private static Playlist currentPlaylist;//static reference

    /**
     * The volatile fields here are written and read across two threads: the worker thread running
     * onHandleIntent and the main thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //kept so that loading / expanding can be cancelled in onStartCommand() and onDestroy()
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent; nothing here clears it, so it holds until this instance is
     * destroyed.
     */
    private volatile boolean cancelled;

    public Audio47619_PlaylistManager() {
        super("Audio47619_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist saved in the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio47619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so a cancel arriving in onStartCommand can reach this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                //load the saved playlist
                playlistLoader.load(Audio47619_PlaylistManager.this, filename);

                // A cancel sets no status here; the status stays LOADING until onHandleIntent sees
                // the cancel and reports it.
                if(playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                    //loading was cancelled or failed - a failure is told by the status
                    if(playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {//not stopped
                    //check age of playlist
                    long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less skips the check; otherwise a timestamp in the future
                    // or older than the limit is STALE. Example: with the one-day default and a
                    // playlist saved 30 hours ago, age is 108000000 ms, above 86400000, so nothing
                    // is returned.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a playlist, so a null return means STALE,
                        // NOT_FOUND, ERROR_LOADING or a cancel.
                        playlist = new Playlist(playlistLoader, Audio47619_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass; a
                // missing file is reported as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the persisted copy, not the service field, so any component with a context can
        // call this even when no service instance exists; a missing key gives UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail
        // below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader built from the playlist does the serializing; keeping it in the field
            // lets onDestroy and a cancel see its state.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.state = Playlist.PlaylistLoader.State.SAVING;

                DataOutputStream dos = null;
                try {
                    try {
                        // openFileOutput writes into the app's private file area, replacing any
                        // file of that name.
                        dos = new DataOutputStream(new BufferedOutputStream(Audio47619_PlaylistManager.this.openFileOutput(filename, MODE_PRIVATE)));
                        playlistLoader.save(dos);
                        playlistLoader.state = Playlist.PlaylistLoader.State.DONE;
                    } catch(IOException e) {
                        // The failure is recorded on the loader, then rethrown so the outer catch
                        // skips the success broadcast.
                        playlistLoader.state = Playlist.PlaylistLoader.State.FAILED;
                        throw e;
                    }
                } finally {
                    // The stream is flushed and closed even on failure. The nested finally closes
                    // it even when flush throws, and an exception from either also reaches the
                    // outer catch.
                    if(dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                //broadcast a save successful message with the filename
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here is the only way past the ERROR_SAVING tail.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on bad arguments or on any IOException; the filename is passed on even when
        // null, and broadcastError then leaves it out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call elsewhere right after this
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so every caller sets the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they answer from any context, such as an activity,
     * without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast path in onHandleIntent has a manager; the service
        // lifecycle runs onCreate before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(Audio47619_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader still LOADING or SAVING is
        // marked CANCELLED so it can wind down.
        if(status != PlaylistStatus.SAVING) {
            // make sure any playlist loading is stopped
            if(playlistLoader != null
                    && (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING
                    || playlistLoader.state == Playlist.PlaylistLoader.State.SAVING)) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        //make sure any playlist expanding is stopped
        if(playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpander.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over any result, including a fully loaded
                    // playlist; the cancelled flag, the loader and the expander are all checked.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast so receivers
                        // reading getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here cannot be FRESH; it is STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one the intent ends in ERROR_EXPANDING with no id.
                if(currentPlaylist != null) {
                    // The id is captured now because currentPlaylist is replaced on success, and
                    // the error broadcasts below report the original id.
                    String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which getStringArray cannot load, so all four
                    // resource ids must be supplied.
                    final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding also needs a non-empty filename.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if(currentPlaylist != null) {//should never be null, but still
                        //now expand it with the resource arrays named in the intent, but use the title, singleStream, accentColor & player package from the current playlist
                        Resources res = getResources();
                        if(res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if(playlistExpander != null) {//should never be null, but still
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] mimeTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.title = currentPlaylist.title;
                                playlistExpander.accentColor = currentPlaylist.accentColor;
                                playlistExpander.singleStream = currentPlaylist.singleStream;
                                playlistExpander.playerPackage = currentPlaylist.playerPackage;
                                // expand runs on this worker thread; a cancel arriving meanwhile
                                // calls stop on the expander held in the field.
                                playlist = playlistExpander.expand(files, titles, descriptions, mimeTypes).getPlaylist();
                            }
                        }
                    }

                    // A cancel while expanding wins over any result.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        // Order: status, AudioService, static playlist, broadcast, then the
                        // optional save, whose SAVED or ERROR_SAVING status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        //update the playlist in AudioService
                        AudioService.updatePlaylist(playlist);

                        //broadcast a playlist expanded message
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);

                        //save the playlist just created (if indicated)
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if(!cancelled) {//a cancel before expanding is told above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //save the playlist
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and saves the static playlist; if none was
                // loaded, it reports ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing to do here - cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            //process any commands if sent
            String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so the cancel reaches a
            // load or expand already running on the worker thread.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                //wind the threads down
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.stop();
                }

                //make sure the service stops quickly
                stopSelf();
            }
        }

        // super queues every intent, cancel included, for onHandleIntent, where a cancel does
        // nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

}
