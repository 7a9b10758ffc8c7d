/*
 * Tests Audio47619_PlaylistManager's SAVE, LOAD, EXPAND and CANCEL intents with the status they
 * leave, and the screen's playlist from launch to restart. A local HttpServer answers paths ending
 * in .pls with a pls body and any other with an m3u; the code field sets its status, fetches
 * counts its requests and cancelOnFetch makes it cancel the manager during a fetch. A receiver
 * records the manager's broadcasts in got by their last word. run() replays the given intents,
 * then the manager's pending starts, through host.runStartedServices, and returns the status the
 * manager wrote.
 */
package fr.norvivan.dogs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's intents and the screen's expandable playlist. Under mcc999 the
 * screen's arrays (src/test/res) list a pls and an m3u at http://127.0.0.1/, which the JVM's
 * proxy settings send to a local server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class PlaylistManagerTest
{
	/**
	 * M prefixes the manager's actions and broadcasts, X its extras; FILE is the name the screen
	 * saves its playlist under.
	 */
	static final String M = "fr.norvivan.dogs.Audio47619.PlaylistManager.", X = "fr.norvivan.dogs.PlaylistManager.extra.",
	FILE = "Audio47619_playlist.json";
	
	final AppHost host = new AppHost();
	
	final List<String> got = new ArrayList<>();
	
	HttpServer server;
	
	/**
	 * HTTP status of every answer; the expand test sets 404 to make expansion fail.
	 */
	int code = 200;
	
	boolean cancelOnFetch;
	
	int fetches;
	
	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			++fetches;
			if (cancelOnFetch)
				host.service(Audio47619_PlaylistManager.class).onStartCommand(intent("CANCEL"), 0, 0);
			// The pls gives two streams, a and b, the second under a lower-case key; the m3u gives
			// one, c.
			byte[] body = (x.getRequestURI().getPath().endsWith(".pls") ? "[playlist]\nFile1=http://127.0.0.1/a\nTitle1=A\nfile2=http://127.0.0.1/b\n"
			: "#EXTM3U\n#EXTINF:-1,C\n\nhttp://127.0.0.1/c\n").getBytes();
			x.sendResponseHeaders(code, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		System.setProperty("http.nonProxyHosts", "");
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : "LOADED NOT_LOADED EXPANDED SAVED".split(" "))
			filter.addAction(M + "broadcast.PLAYLIST_" + action);
		filter.addAction(M + "broadcast.ERROR");
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps what follows the last dot without PLAYLIST_, so
				// "...broadcast.PLAYLIST_LOADED" becomes "LOADED" and "...broadcast.ERROR" stays
				// "ERROR".
				got.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", ""));
			}
		}, filter);
	}
	
	@After
	public void tearDown()
	{
		server.stop(0);
		// Clearing the properties keeps later tests from going through the proxy.
		for (String key : new String[] {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"})
			System.clearProperty(key);
	}
	
	Intent intent(String action)
	{
		return new Intent(M + "action." + action, null, host.app, Audio47619_PlaylistManager.class);
	}
	
	Intent load(String filename)
	{
		return Audio47619_PlaylistManager.createLoadIntent(host.app, filename);
	}
	
	/**
	 * Runs the given intents and the manager's that the app started; the others are dropped.
	 */
	PlaylistStatus run(Intent... intents) throws Exception
	{
		List<Intent> started = new ArrayList<>(asList(intents));
		// Starts the app recorded are taken out of the record; only the manager's are kept, after
		// the given intents, so those run first.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null;)
		{
			if (intent.getComponent().getClassName().endsWith("PlaylistManager"))
				started.add(intent);
		}
		for (Intent intent : started)
			host.app.startService(intent);
		host.runStartedServices();
		return Audio47619_PlaylistManager.readStatus(host.app);
	}
	
	PlaylistStatus expand() throws Exception
	{
		// Expansion works on the current playlist, reset here to an empty one; the extras name the
		// screen's resource arrays.
		Audio47619_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
		return run(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio47619_track_files)
		.putExtra(X + "TITLES_RES_ID", R.array.Audio47619_track_titles)
		.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio47619_track_descriptions)
		.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio47619_track_types));
	}
	
	@Test
	public void screenLoadsExpandsAdoptsSavesAndReloadsItsPlaylist() throws Exception
	{
		ActivityController<Audio47619> controller = host.launch();
		Audio47619 screen = controller.get();
		run();
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
		Playlist expanded = adapter.playlist;
		// Four rows, and the service holds the same list the adapter shows.
		assertEquals(4, adapter.getItemCount());
		assertSame(expanded, host.service(SoundboardService.class).getPlaylist());
		assertTrue(new File(host.app.getFilesDir(), FILE).exists());
		
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded until the manager's work has run.
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		
		controller.stop();
		assertEquals(PlaylistStatus.SAVED, run());
		// After stop saves, the restarted screen loads a new list with the same items.
		controller.restart();
		run();
		assertNotSame(expanded, adapter.playlist);
		assertEquals(expanded.items, adapter.playlist.items);
		// Each step adds its broadcasts; stop adds the lone SAVED, and the reload gives LOADED
		// then SAVED.
		assertEquals(asList("NOT_LOADED", "EXPANDED", "SAVED", "EXPANDED", "SAVED", "SAVED", "LOADED", "SAVED"), got);
	}
	
	@Test
	public void loadGivesFreshStaleNotFoundErrorOrCancelled() throws Exception
	{
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.id = "dogs";
		// Two files with one title and both types; the saved and reloaded items must compare
		// equal.
		Playlist saved = builder.addTracks(new String[] {"bark.ogg", "http://127.0.0.1/x"}, new String[] {"Bark"}, null,
		new String[] {"audio/ogg", "stream"}).build();
		Audio47619_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(PlaylistStatus.SAVED, run(intent("SAVE").putExtra(X + "FILENAME", FILE)));
		assertEquals(PlaylistStatus.FRESH, run(load(FILE)));
		Playlist loaded = Audio47619_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertEquals("dogs", loaded.id);
		assertEquals(saved.items, loaded.items);
		
		// The file is then older than the 1 ms maximum age, so the load reports STALE.
		Thread.sleep(5);
		assertEquals(PlaylistStatus.STALE, run(load(FILE).putExtra(X + "MAX_AGE_MILLISECS", 1L)));
		assertEquals(PlaylistStatus.NOT_FOUND, run(load("none.json")));
		Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "{".getBytes());
		assertEquals(PlaylistStatus.ERROR_LOADING, run(load("bad.json")));
		// A stale, missing or unreadable file each broadcast NOT_LOADED.
		assertEquals(asList("SAVED", "LOADED", "NOT_LOADED", "NOT_LOADED", "NOT_LOADED"), got);
		
		// A cancel reaching the manager before its worker gets to the requests
		assertEquals(PlaylistStatus.CANCELLED_LOADING, run(intent("CANCEL"), load(FILE)));
		// The expansion that follows also ends CANCELLED_EXPANDING.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, expand());
	}
	
	@Test
	public void expandGivesTheStreamsOrFailsOrIsCancelledWhileFetching() throws Exception
	{
		assertEquals(PlaylistStatus.EXPANDED, expand());
		Playlist expanded = Audio47619_PlaylistManager.getCurrentPlaylist();
		List<String> uris = new ArrayList<>();
		for (AudioItem item : expanded.items)
			uris.add(item.uri);
		// The local track stays first, followed by the pls's two streams and the m3u's one.
		assertEquals(asList("bark.ogg", "http://127.0.0.1/a", "http://127.0.0.1/b", "http://127.0.0.1/c"), uris);
		assertEquals(new AudioItem("http://127.0.0.1/c", "Howl", "A long howl at the moon.", AudioItem.TrackType.LIVE_STREAM),
		expanded.getItem(3));
		
		code = 404;
		// A 404 answer ends in ERROR_EXPANDING and an ERROR broadcast.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, expand());
		code = 200;
		cancelOnFetch = true;
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, expand());
		assertEquals(asList("EXPANDED", "ERROR", "ERROR"), got);
		// The first expansion fetched both files; the failing and the cancelled ones stopped after
		// one fetch each, four in all.
		assertEquals(4, fetches);
	}
}
