/*
 * Runs an Android service that keeps one current cache map of audio items keyed by source URI, and
 * drives separate worker services that download files, load a cache file, save a map, and update a
 * cache file that is not current. Work starts through intents sent to onStartCommand or through
 * bound calls such as downloadItem and deleteItem. Results come back as local broadcasts to four
 * inner receivers, which update the current map and send AudioCache broadcasts to the app. Maps
 * are shared with the workers through a static registry keyed by cache filename, and startSaver
 * and switchCurrentMap register a map before they start the worker for that filename. Fields such
 * as savingFilename, loadingFilename, queuedFilename, pendingDownloads and activeDownloads track
 * work in flight, and the last download to end saves the map if it changed and leaves the
 * foreground state.
 */
package fr.norvivan.dogs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Process-wide registry from cache filename to map. Because it is static it outlives this
     * service instance and survives onDestroy. It stays null until the first registerMap call with
     * a non-empty filename, and getRegisteredMap returns null until then. A ConcurrentHashMap lets
     * it be read and written from different threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Sets the flag "notfound_" + filename to true in the private preferences named
     * "AudioCacheService", where isNotFound reads it back. A null or empty filename is ignored.
     * apply() queues the write in the background instead of blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads back the flag written by markNotFound and gives false when the key was never set. The
     * filename must not be null, because length() is called on it without a check, while an empty
     * name simply gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return prefs != null && prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Saves whatever map is current under the given filename. A SAVE_CACHE request that names
     * another file therefore writes the current map's contents to that file.
     */
    final void startSave(String filename) {
        startSaver(filename, currentMap);
    }

    final void startLoad(String filename) {
        // Skip if this file is already being loaded.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // The loader gets only the filename. The loaded map is taken up later, when
            // AudioCacheLoaderReceiver handles LOADED for this name.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
            // Set before the service starts, so a repeat request for the same name is dropped
            // until a loader result clears loadingFilename back to "".
            loadingFilename = filename;
            startService(intent);
            // A load that was queued for this same file is satisfied by this load, so the queue
            // entry is dropped.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Name of the cache file the current map belongs to, and empty until switchCurrentMap runs.
     * FileDownloaderReceiver compares it with a download's AUDIO_CACHE_FILENAME extra to decide
     * whether the result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * The map that every item getter and setter works on. It becomes null in onDestroy, which is
     * why the public accessors check for null first.
     */
    AudioCacheMap currentMap;
    /**
     * hasChanged compares the two timestamps. For example, a status change at 2500 ms after a save
     * at 2000 ms means the map has changed, while a save at 3000 ms means it has not.
     * lastChangeTime is set on every map status change and on every load.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One count is added for each download that downloadItem starts, and one is removed when a
     * pending download ends in any way. The count is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. The set is created on first add and reset to null once it
     * empties, so isPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file currently being saved, or "" when idle. It is null until onCreate sets it,
     * and equals(null) gives false, so the comparisons still work. startSaver refuses a second
     * save of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the file currently being loaded, or "" when idle. startLoad and the loader receiver
     * match requests and results against it in the same way as savingFilename.
     */
    private String loadingFilename;
    /**
     * A filename whose load the saver receiver starts as soon as the current save ends, whether it
     * succeeds, is cancelled or fails.
     */
    private String queuedFilename = "";

    /**
     * Set in onCreate. Every broadcast method and receiver registration depends on it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets each map status change after it has been broadcast, if it is set.
     */
    private StatusListener listener;

    /**
     * Turns deletion reports from a map into a DELETED broadcast on success, or an ERROR broadcast
     * carrying a localized message with the path on failure.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Installed as the callback of every map that becomes current. Each change first stamps
     * lastChangeTime, so the next saveIfChanged or ONLY_IF_CHANGED save goes ahead, then
     * broadcasts STATUS_CHANGE, and only then forwards the change to listener.
     */
    private StatusListener mapCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private void broadcastChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers must turn it back with
        // CacheItem.CacheState.valueOf.
        intent.putExtra("fr.norvivan.dogs.extra.STATUS", status.name());
        intent.putExtra("fr.norvivan.dogs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A null map removes the entry for the filename, and a null or empty filename is ignored. A
     * later put for the same name replaces the earlier map.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a status change or load happened after
     * the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, currentMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Skip if this file is already being saved.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the filename in its intent, so the map is put into the registry
            // under that name before the service starts.
            registerMap(filename, map);
            intent.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Gives null for a null or empty name, when the registry was never created, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    /**
     * There are two cases. If nothing is registered under the filename, a fresh empty map becomes
     * current at once, is registered, and its contents are requested from the loader. Otherwise
     * the registered map is wired to this service and becomes current. When replaceMap is true it
     * first absorbs the old current map, so with current map A and registered map B,
     * B.mergeFrom(A) runs and B becomes current.
     */
    final void switchCurrentMap(String filename, boolean replaceMap) {
        AudioCacheMap newMap = getRegisteredMap(filename);
        if (newMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            // The callback is attached before the map is registered or loaded, so status changes
            // made while loading are already reported.
            currentMap.callback = mapCallback;
            registerMap(filename, currentMap);
            startLoad(filename);
        } else {
            newMap.listener = mapListener;
            newMap.callback = mapCallback;
            if (replaceMap && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        // currentFilename changes only after the map is chosen, so downloads tagged with the new
        // name are matched against the new map.
        currentFilename = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is reused so that progress updates replace one notification instead of
        // stacking new ones. The "audio_cache" channel it targets is created in onCreate on
        // Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps each key only once, so registering the same download again has no
            // effect.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Gives false for a null key and when no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", key);
        intent.putExtra("fr.norvivan.dogs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", key);
        intent.putExtra("fr.norvivan.dogs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", key);
        intent.putExtra("fr.norvivan.dogs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastFailure, which
     * uses the same action but includes both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFailure(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fr.norvivan.dogs.extra.ERROR_MESSAGE", message);
        intent.putExtra("fr.norvivan.dogs.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    public AudioCacheService() {
        // Gives the service a map before onCreate runs, and onCreate then attaches mapCallback to
        // it.
        currentMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder wrapping this instance and call its public methods, such as
        // downloadItem and getItem, directly.
        return new ServiceBinder<>(this);
    }

    public final boolean isCached(String key) {
        return currentMap != null && currentMap.isCached(key);
    }

    /**
     * The path of a cached file in the map's directory.
     */
    public final String getCachedFilePath(String fileName) {
        // With no current map the directory is "", so the result is just the bare file name, a
        // relative path.
        return new File(currentMap != null ? currentMap.getDirectory() : "", fileName).getPath();
    }

    public final String getItemPath(String key) {
        return currentMap != null ? currentMap.getPath(key) : "";
    }

    public final CacheItem getItem(String key) {
        // With no current map an empty CacheItem is returned instead of null.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return currentMap != null && currentMap.hasItem(key);
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(key, pinned);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final boolean download(String audioUri) {
        // Plain download with no overwrite, no autoplay and no intent to fire afterwards.
        return downloadItem(audioUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false for a null or empty key, a null map, or no connection.
     * A key that is already pending returns before any check, even if overwrite is set.
     */
    public final boolean downloadItem(final String key, boolean overwrite, boolean autoplay, final PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }
        if (currentMap != null && key != null && key.length() > 0) {
            // An entry that is cached but whose file has vanished falls through and is downloaded
            // again.
            if (!overwrite && currentMap.isCached(key)) {
                String path = currentMap.getPath(key);
                if (new File(path).exists()) {
                    // The file is already on disk, so the item is marked READY and
                    // ALREADY_IN_CACHE is sent with its path instead of starting a download.
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("fr.norvivan.dogs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", key);
                    intent.putExtra("fr.norvivan.dogs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                // Counted and shown only for a download that starts: nothing ends the others.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Every started download calls startForeground again with the same notification
                // id, which keeps one notification for all downloads.
                startForeground(R.id.audio_download_notification, notification);
                currentMap.setStatus(key, CacheItem.CacheState.QUEUED);

                File filesDir = new File(currentMap.getDirectory());
                // Creates the map's directory if it is missing, so the downloader can write into
                // it.
                filesDir.mkdirs();
                String filePath = currentMap.createPath(key);
                // The new path is stored in the map before the downloader starts, so getPath in
                // the next lines and later cache lookups see it.
                currentMap.setPath(key, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("fr.norvivan.dogs.extra.FROM_URI", key);
                intent.putExtra("fr.norvivan.dogs.extra.TO_PATH", currentMap.getPath(key));
                intent.putExtra("fr.norvivan.dogs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("fr.norvivan.dogs.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. If the current map
                // has changed by the time the result arrives, FileDownloaderReceiver sees a
                // different tag and passes the result to AudioCacheUpdater for that file.
                intent.putExtra("fr.norvivan.dogs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("fr.norvivan.dogs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("fr.norvivan.dogs.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("fr.norvivan.dogs.extra.OVERWRITE", overwrite);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("fr.norvivan.dogs.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);

                // Marked pending only once the download service has been asked to start.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any key that is cached, whether or not there was a file to delete, and
     * false otherwise. The deletion runs in a FileDeleteTask, and on success the item is unpinned
     * and set to READY before DELETED is sent, while a failure sends ERROR with the path.
     */
    public final boolean deleteItem(final String key) {
        if (currentMap != null && key != null && key.length() > 0
                && currentMap.isCached(key)) {
            final String path = currentMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                currentMap.setPinned(key, false);
                                currentMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);

                    return true;
                } else {
                    // The file is already gone, so only the entry is reset, at once and without
                    // sending a broadcast.
                    currentMap.setPinned(key, false);
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            // Also reached when the entry has no path, and in that case nothing is changed.
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because all four receivers below register with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the "audio_cache" channel must
        // exist before the downloading notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced with a map of this service's own before the callback is
        // attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.callback = mapCallback;

        // Each receiver is created and registered once, and onDestroy unregisters it and sets it
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.dogs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fr.norvivan.dogs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fr.norvivan.dogs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("fr.norvivan.dogs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.dogs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.dogs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fr.norvivan.dogs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.dogs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Once the saver receiver is in place, no save is in progress, so the name is
                // reset to "".
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.dogs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fr.norvivan.dogs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("fr.norvivan.dogs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.dogs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.dogs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("fr.norvivan.dogs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("fr.norvivan.dogs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("fr.norvivan.dogs.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("fr.norvivan.dogs.AudioCache.action.SAVE_CACHE")) {
            String fileToSave = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
            // A SAVE_CACHE request with no filename saves under the current one.
            if ((fileToSave == null || fileToSave.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                fileToSave = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if hasChanged finds a change since the
            // last confirmed save.
            if (!intent.getBooleanExtra("fr.norvivan.dogs.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                startSave(fileToSave);
            }
        } else if (action.equals("fr.norvivan.dogs.AudioCache.action.LOAD_CACHE")) {
            String fileToLoad = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
            // If no filename was specified, take same as current one.
            if ((fileToLoad == null || fileToLoad.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                fileToLoad = currentFilename;
            }
            // Only requests the load. The map switches when the loader's LOADED broadcast arrives
            // for this name.
            startLoad(fileToLoad);
        } else if (action.equals("fr.norvivan.dogs.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("fr.norvivan.dogs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("fr.norvivan.dogs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fr.norvivan.dogs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.dogs.extra.AUTOPLAY_INTENT");
            // The download action goes through the same downloadItem path as bound calls, and its
            // result is ignored.
            downloadItem(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("fr.norvivan.dogs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    // End the service
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive during shutdown no longer touch
        // the map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets saveIfChanged below start a save even if one for the
            // same file is still running. Its result will not be received, because the receiver is
            // already unregistered.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This has to run while currentMap is still set, because it saves that map under
        // currentFilename.
        saveIfChanged();
        if (currentMap != null) {
            // Detaching listener and callback stops this ending service from getting events from
            // the map, which stays in the static registry.
            currentMap.callback = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Handles saver results only for the file named in savingFilename. Each outcome clears
     * savingFilename and then starts any queued load. Only SAVED stamps lastSaveTime, so after a
     * cancel or error hasChanged still reports the unsaved changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.dogs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("fr.norvivan.dogs.AudioCache.broadcast.SAVED");
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra("fr.norvivan.dogs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outgoingIntent);
                    savingFilename = "";
                    // The load waits until here so that it does not run while the current map is
                    // still being written.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("fr.norvivan.dogs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("fr.norvivan.dogs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra. In the normal
     * mode, only a result for loadingFilename is used, and it switches the current map to the
     * loaded one. In merge mode, a different cache file is folded into the current map and then
     * removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.dogs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("fr.norvivan.dogs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean notify = false;
                        // Merge mode does nothing when the loaded file is the current one or when
                        // no map is registered under its name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newMap = getRegisteredMap(filename);
                            if (newMap != null) {
                                newMap.listener = mapListener;
                                newMap.callback = mapCallback;

                                if (newMap != currentMap && currentMap != null) {
                                    // The loaded map absorbs the current one and then takes its
                                    // place. For example, with current "a" holding map A and
                                    // loaded file "b" holding map B, B.mergeFrom(A) runs, B
                                    // becomes current, and "a" is registered to B in the next
                                    // step.
                                    newMap.mergeFrom(currentMap);
                                }
                                currentMap = newMap;

                                // The merged map is filed under the current name, and
                                // currentFilename itself does not change.
                                registerMap(currentFilename, currentMap);
                                // The merged cache file sits in the app's private files directory,
                                // and it is deleted in the background with the result ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The merged file is flagged as not found, and its registry entry
                                // is removed so that a later switch to that name will load it
                                // again.
                                markNotFound(AudioCacheService.this, filename);
                                notify = true;
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }
                        if (notify) {
                            // Stamping lastChangeTime makes the next saveIfChanged persist the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // replaceMap true folds the map that was current into the loaded one, so
                        // items added while it loaded are kept.
                        switchCurrentMap(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("fr.norvivan.dogs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("fr.norvivan.dogs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                // In merge mode a missing file is just flagged in preferences and no error is
                // broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("fr.norvivan.dogs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("fr.norvivan.dogs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("fr.norvivan.dogs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("fr.norvivan.dogs.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are ignored. Only a failure of the load that is currently
                // tracked clears loadingFilename and broadcasts an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles downloader results. A result counts for the current map when it is tagged with
     * currentFilename or when its key is already in the map. Results tagged with another cache
     * file are also passed to AudioCacheUpdater. DOWNLOADED, CANCELLED and ERROR each end a
     * pending download and can stop the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean audioCacheFile = false;
            String filename = intent.getStringExtra("fr.norvivan.dogs.extra.AUDIO_CACHE_FILENAME");
            // audioCacheFile is true when the download was started for the cache file that is
            // current now.
            if (filename != null && filename.equals(currentFilename)) {
                audioCacheFile = true;
            }
            if ("fr.norvivan.dogs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (audioCacheFile || currentMap.hasItem(key))) {
                    String filePath = intent.getStringExtra("fr.norvivan.dogs.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Also marks downloads that this instance did not start through downloadItem,
                    // so later results for them are matched as pending.
                    addPendingDownload(key);
                    broadcastDownloading(key, filePath);
                }
            }
            if ("fr.norvivan.dogs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (audioCacheFile || currentMap.hasItem(key)) {
                        String filePath = intent.getStringExtra("fr.norvivan.dogs.extra.TO_PATH");
                        // A finished download is pinned and set to DOWNLOADED.
                        currentMap.setPinned(key, true);
                        currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("fr.norvivan.dogs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.dogs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the rest of the
                                    // bookkeeping carries on.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed from the pending set. For the current
                        // cache file the count is lowered even if the key was never pending.
                        boolean lastPending = audioCacheFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (lastPending) {
                            activeDownloads--;
                            // When the count reaches zero, the map is saved if it changed and the
                            // notification is removed together with the foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are sent to AudioCacheUpdater with
                    // all of their original extras, plus the cache filename, key and path. That
                    // other file then records the download, and AudioCacheUpdaterReceiver ends the
                    // pending entry when the updater reports back.
                    if (!audioCacheFile) {
                        String filePath = intent.getStringExtra("fr.norvivan.dogs.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && filePath != null && filePath.length() > 0) {
                            Intent updaterIntent = new Intent("fr.norvivan.dogs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("fr.norvivan.dogs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("fr.norvivan.dogs.extra.KEY", key);
                            updaterIntent.putExtra("fr.norvivan.dogs.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("fr.norvivan.dogs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (audioCacheFile || currentMap.hasItem(key))) {
                    long bytesReceived = intent.getLongExtra("fr.norvivan.dogs.extra.PROGRESS_BYTES", 0L);
                    long contentLength = intent.getLongExtra("fr.norvivan.dogs.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("fr.norvivan.dogs.extra.TO_PATH");
                    if (filePath != null) {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // first and then '\'. For example, "/data/cache/a1.mp3" becomes "a1.mp3",
                        // and a name with no separator stays as it is.
                        int slash = filePath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filePath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filePath = filePath.substring(slash + 1);
                        }
                    } else {
                        filePath = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) contentLength, (int) bytesReceived, false).build();
                    // Posting under the same id as startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("fr.norvivan.dogs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (audioCacheFile || currentMap.hasItem(key))) {
                    currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    // Only downloads that are pending or tagged with the current file lower the
                    // count, so results for downloads not started here leave it unchanged.
                    if (audioCacheFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("fr.norvivan.dogs.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (audioCacheFile || currentMap.hasItem(key))) {
                    currentMap.setStatus(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("fr.norvivan.dogs.extra.ERROR_MESSAGE");
                    // A non-empty downloader message goes out as the FILE extra of an ERROR
                    // broadcast; otherwise broadcastError sends one with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("fr.norvivan.dogs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("fr.norvivan.dogs.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (audioCacheFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, the worker that records a download in a cache file
     * that is not current. SAVED fires any autoplay intent and always broadcasts DOWNLOADED, and
     * it also ends the pending download if the key is still pending. CANCELLED and ERROR end only
     * pending downloads and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.dogs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("fr.norvivan.dogs.extra.PATH");
                    if (intent.getBooleanExtra("fr.norvivan.dogs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("fr.norvivan.dogs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The key may already have left the pending set through the downloader
                    // receiver, when it was also in the current map, and then only the broadcast
                    // is sent.
                    boolean lastPending = isPending(key);
                    if (lastPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("fr.norvivan.dogs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.KEY");
                // Keys that are not pending are ignored, so the count is not lowered twice for the
                // same download.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("fr.norvivan.dogs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("fr.norvivan.dogs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
