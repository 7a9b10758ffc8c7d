/*
 * Exercises the audio download cache end to end under Robolectric, against a JDK HttpServer on a
 * free local port that serves sound bytes, an HTML page, a 404 or a slow stream, and counts
 * requests in hits. Each test launches the screen through AppHost, then sends cache-service
 * intents or selects context-menu items on the screen. It then drains the started services with
 * run(), which hands each intent to its service and idles IntentService loopers so the work is
 * done before the asserts. A LocalBroadcastManager receiver records the downloader and cache
 * broadcasts in heard, while intents meant for the audio service are captured in played and never
 * delivered.
 */
package fr.norvivan.dogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache, through the cache service's intents and the screen's context
 * handlers 11 to 19, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
	/**
	 * Prefix of every action and extra name used here; heard and played entries are compared with
	 * it stripped.
	 */
	private static final String X = "fr.norvivan.dogs.";
	
	/**
	 * Body of every sound answer; non-slow answers declare exactly its length, and the first test
	 * compares the saved file with it byte for byte.
	 */
	private static final byte[] SOUND = new byte[20000];
	
	private final AppHost host = new AppHost();
	
	/** Broadcasts heard, without the package prefix, with their error message. */
	private final List<String> heard = new ArrayList<>();
	
	/** Intents for the audio service, kept rather than delivered. */
	private final List<Intent> played = new ArrayList<>();
	
	/**
	 * Released once the slow path has flushed its first chunk, so the cancel test knows the
	 * download is under way before it cancels.
	 */
	private final CountDownLatch streaming = new CountDownLatch(1);
	
	private HttpServer server;
	
	private String base;
	
	/**
	 * Incremented on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile int hits;
	
	private Audio47619 screen;
	
	private AudioCacheService cache;
	
	@Before
	public void setUp() throws Exception
	{
		// AsyncTasks then run on the calling thread, so their work is finished when the call that
		// started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// /page is HTML, /missing a 404, /slow sends for seconds; anything else is a sound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 in the address lets the OS pick a free port.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			hits++;
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the server use chunked encoding, so the slow stream has no
			// declared size; other paths declare SOUND's 20000 bytes.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 0 : SOUND.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// The slow path writes 200 chunks with a 20 ms pause after each, about four
				// seconds in all; every other path writes once, then pauses 20 ms before closing.
				for (int i = 0; i < (slow ? 200 : 1); i++, Thread.sleep(20))
				{
					out.write(SOUND);
					out.flush();
					streaming.countDown();
				}
			}
			catch (Exception e)
			{
				// The client went away.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The default category lets broadcasts that carry it still match the filter.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
			filter.addAction(X + "FileDownloader.broadcast." + action);
		for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED".split(" "))
			filter.addAction(X + "AudioCache.broadcast." + action);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String error = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
				// Entries look like "FileDownloader.broadcast.ERROR 404 Not Found": the action
				// without X, then the error message if there is one.
				heard.add(intent.getAction().replace(X, "") + (error != null ? " " + error : ""));
			}
		}, filter);
	}
	
	@After
	public void tearDown()
	{
		server.stop(0);
	}
	
	private void launch() throws Exception
	{
		// The launch starts services of its own; run() delivers them, and played is emptied so
		// tests see only the audio intents they cause.
		screen = host.launch().get();
		cache = host.service(AudioCacheService.class);
		run();
		played.clear();
	}
	
	/**
	 * Delivers the started services as AppHost does, but keeps the audio service's intents and
	 * skips the bind intents Robolectric lists among the started ones.
	 */
	@SuppressWarnings("unchecked")
	private void run() throws Exception
	{
		host.idle();
		// The host is idled after each delivery, so starts made while one intent is handled are
		// picked up by the same loop.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; host.idle())
		{
			Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			if (AudioService.class.isAssignableFrom(type))
				played.add(intent);
			else if (type != AudioCacheService.class || intent.getAction() != null)
			{
				Service service = host.service(type);
				service.onStartCommand(intent, 0, 1);
				if (service instanceof IntentService)
					shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
		}
	}
	
	private void send(String action, String extra, String value) throws Exception
	{
		host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
		.putExtra(X + "extra." + extra, value));
		run();
	}
	
	private void menu(int group, int row)
	{
		// The item id carries the row and the group id picks the screen's handler.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}
	
	/** Adds a track of the local server to the screen's playlist; gives its row. */
	private int remote(String name)
	{
		// Appends to the list the screen's adapter shows, so the new row index is the old size.
		Playlist playlist = ((PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).playlist;
		playlist.items.add(new AudioItem(base + name, name, "", AudioItem.TrackType.AUDIO));
		return playlist.size() - 1;
	}
	
	private int filesInCache()
	{
		// Counts files in the current map's cache directory, so a failed or cancelled download
		// must leave none behind.
		return new File(cache.currentMap.getDirectory()).list().length;
	}
	
	@Test
	public void downloadCachesAndSavesTheFileThenItIsAlreadyInCacheUntilDeleted() throws Exception
	{
		launch();
		String uri = base + "bark.mp3";
		// Expected order: the downloader's DOWNLOADING, PROGRESS and DOWNLOADED, then the cache's
		// own DOWNLOADED.
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
		"FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), heard);
		File file = new File(cache.getItemPath(uri));
		assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(uri));
		// The entry is also written to audio_cache.dat, which is read back here without the
		// service.
		assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath("audio_cache.dat")).isCached(uri));
		assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
		
		heard.clear();
		// A second request for a cached URI only answers ALREADY_IN_CACHE: hits stays at 1 and the
		// service leaves the foreground.
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), heard);
		assertEquals(1, hits);
		assertTrue(shadowOf(cache).isForegroundStopped());
		
		// Asked to overwrite, it fetches the file again
		host.app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
		.putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.OVERWRITE", true));
		run();
		assertEquals(2, hits);
		
		// Deleting needs no connection
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		heard.clear();
		send("DELETE", "FROM_URI", uri);
		assertEquals(List.of("AudioCache.broadcast.DELETED"), heard);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}
	
	@Test
	public void anHtmlAnswerOrA404EndsInErrorAndNoConnectionFetchesNothing() throws Exception
	{
		launch();
		// page.mp3 answers 200 with an HTML type and missing.mp3 a 404; each ends in an ERROR
		// broadcast, an ERROR state and no file.
		send("DOWNLOAD", "FROM_URI", base + "page.mp3");
		send("DOWNLOAD", "FROM_URI", base + "missing.mp3");
		assertEquals(List.of("FileDownloader.broadcast.ERROR Unacceptable content type text/html; charset=utf-8",
		"FileDownloader.broadcast.ERROR 404 Not Found"), heard);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "page.mp3").state);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "missing.mp3").state);
		assertEquals(0, filesInCache());
		
		// With no active network nothing is requested: hits keeps the 2 from the failed downloads
		// and no entry is made.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DOWNLOAD", "FROM_URI", base + "bark.mp3");
		assertEquals(2, hits);
		assertFalse(cache.hasItem(base + "bark.mp3"));
	}
	
	@Test
	public void aSavedCacheLoadsBackTheSameEntries() throws Exception
	{
		launch();
		send("DOWNLOAD", "FROM_URI", base + "bark.mp3");
		send("DOWNLOAD", "FROM_URI", base + "missing.mp3");
		// A non-zero progress checks that progress is saved along with the other fields.
		cache.setItemProgress(base + "bark.mp3", 7);
		send("SAVE_CACHE", "FILENAME", "copy.dat");
		AudioCacheMap saved = cache.currentMap;
		// Read from the file itself, since loading merges the current entries into the loaded map
		assertEquals(entries(saved), entries(AudioCacheLoader.read(host.app.getFileStreamPath("copy.dat"))));
		send("LOAD_CACHE", "FILENAME", "copy.dat");
		AudioCacheMap loaded = AudioCacheService.getRegisteredMap("copy.dat");
		// Loading registers a new map under copy.dat and makes it current; it holds both entries,
		// the cached one and the failed one.
		assertNotSame(saved, loaded);
		assertSame(loaded, cache.currentMap);
		assertEquals(2, loaded.items.size());
	}
	
	private static String entries(AudioCacheMap map)
	{
		StringBuilder text = new StringBuilder();
		// Sorting the keys makes the text independent of the map's iteration order.
		for (String key : new TreeSet<>(map.items.keySet()))
		{
			CacheItem item = map.items.get(key);
			text.append(key).append(item.cached).append(item.fileName).append(item.state).append(item.progress);
		}
		return text.toString();
	}
	
	@Test
	public void theScreensOwnCacheFileIsMergedThenDeleted() throws Exception
	{
		// A pinned entry in the screen's own cache file before launch must end up in the current
		// map.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPinned(base + "old.mp3", true);
		File file = host.app.getFileStreamPath("Audio47619_cache.dat");
		AudioCacheSaver.write(own, file);
		launch();
		assertTrue(cache.isCached(base + "old.mp3"));
		// After launch the entry lives in the map registered as audio_cache.dat, and the screen's
		// file is deleted, unregistered and reported not found.
		assertSame(cache.currentMap, AudioCacheService.getRegisteredMap("audio_cache.dat"));
		assertFalse(file.exists());
		assertNull(AudioCacheService.getRegisteredMap("Audio47619_cache.dat"));
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio47619_cache.dat"));
	}
	
	@Test
	public void aDownloadForACacheFileThatIsNotCurrentIsMarkedInThatFile() throws Exception
	{
		launch();
		File other = host.app.getFileStreamPath("other.dat");
		AudioCacheSaver.write(new AudioCacheMap(null), other);
		String uri = base + "bark.mp3";
		// The second request finds the file there; its cache file is gone and stays so.
		for (String name : new String[]{"other.dat", "gone.dat"})
			host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri)
			.putExtra(X + "extra.TO_PATH", new File(host.app.getCacheDir(), "bark").getPath())
			.putExtra(X + "extra.AUDIO_CACHE_FILENAME", name));
		run();
		AudioCacheMap marked = AudioCacheLoader.read(other);
		assertTrue(marked.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, marked.getState(uri));
		// The entry is marked in other.dat only; the current map has no entry and gone.dat is not
		// created.
		assertFalse(cache.hasItem(uri));
		assertFalse(host.app.getFileStreamPath("gone.dat").exists());
		assertEquals(1, hits);
		assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
	}
	
	@Test
	public void downloadHandlersFetchRemoteRowsAndTheDeleteHandlerRemovesTheFile() throws Exception
	{
		launch();
		// Row 0 fetches nothing from the server under handlers 11 and 12.
		menu(11, 0);
		menu(12, 0);
		run();
		assertEquals(0, hits);
		int play = remote("bark.mp3");
		int queue = remote("growl.mp3");
		menu(11, play);
		menu(12, queue);
		run();
		assertTrue(cache.isCached(base + "bark.mp3"));
		assertTrue(cache.isCached(base + "growl.mp3"));
		// Handler 11 both caches its row and sends one PLAY intent carrying that row's index;
		// handler 12 only caches.
		assertEquals(1, played.size());
		assertEquals(X + "audio.action.PLAY", played.get(0).getAction());
		assertEquals(play, played.get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
		menu(19, queue);
		run();
		assertFalse(cache.isCached(base + "growl.mp3"));
		// Handler 19 removed growl.mp3's entry and file; bark.mp3's file is the one left.
		assertEquals(1, filesInCache());
	}
	
	@Test
	public void theCancelHandlerStopsADownloadUnderWay() throws Exception
	{
		launch();
		int row = remote("slow.mp3");
		menu(12, row);
		host.idle();
		// The downloader is handed its intent directly and not waited for, so the download goes on
		// while the test waits for the first chunk.
		host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		assertTrue(streaming.await(5, TimeUnit.SECONDS));
		// Handler 13 on the same row cancels; the entry ends CANCELLED and the partial file is
		// gone.
		menu(13, row);
		run();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(base + "slow.mp3").state);
		assertTrue(heard.contains("FileDownloader.broadcast.CANCELLED"));
		assertEquals(0, filesInCache());
	}
	
	@Test
	public void playPauseStopAndResetProgressHandlersActOnTheirRow() throws Exception
	{
		launch();
		int row = remote("bark.mp3");
		cache.setItemProgress(base + "bark.mp3", 9);
		menu(16, row);
		menu(15, 0);
		menu(14, row);
		menu(16, row);
		menu(17, row);
		menu(18, row);
		// The six selections yield four audio intents, in this order, and the row's progress of 9
		// goes back to 0.
		run();
		List<String> actions = new ArrayList<>();
		for (Intent intent : played)
			actions.add(intent.getAction().replace(X + "audio.action.", "") + intent.getIntExtra(X + "extra.TRACK_INDEX", -1));
		assertEquals(List.of("PLAY0", "PLAY" + row, "PAUSE-1", "STOP-1"), actions);
		assertEquals(0, cache.getItem(base + "bark.mp3").progress);
	}
}
