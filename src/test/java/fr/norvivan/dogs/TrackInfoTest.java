package fr.norvivan.dogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import streamserver.StreamServer;

/**
 * Track info from the context menu (group 6): tags of an asset or a remote file, a live
 * stream's listener statistics, and the failures.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final AppHost host = new AppHost();
	
	private final ActivityController<Audio47619> controller = host.launch();
	
	/**
	 * Incremented on the server's thread and read by the test thread, hence atomic.
	 */
	private final AtomicInteger statisticsAsked = new AtomicInteger();
	
	private final HttpServer server;
	
	private final String base;
	
	public TrackInfoTest() throws Exception
	{
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			statisticsAsked.incrementAndGet();
			// Length 0 sends the body without a fixed length; the page has no comma-separated
			// statistics line, so parsing it fails.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>Not a stream</html>".getBytes());
			exchange.close();
		});
		server.createContext("/tagged.mp3", exchange ->
		{
			byte[] file = id3v23("TPE1", "Rex", "TALB", "Barks", "TYER", "2020");
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stopServer()
	{
		server.stop(0);
	}
	
	/** An ID3v2.3 tag of text frames (id, text, ...) followed by a few audio bytes. */
	private static byte[] id3v23(String... frames)
	{
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2)
		{
			tag.writeBytes(frames[i].getBytes());
			// After the four-character id come a four-byte big-endian size (only the last byte
			// used), two flag bytes and a 0 encoding byte; the size counts the text plus that
			// byte, so "Rex" gives 4.
			tag.writeBytes(new byte[]{0, 0, 0, (byte)(frames[i + 1].length() + 1), 0, 0, 0});
			tag.writeBytes(frames[i + 1].getBytes());
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Header: ID3, version 3.0, no flags, then a four-byte syncsafe tag size with only the
		// last byte used, so the frames must total under 128 bytes; the frames in this file add up
		// to 14 + 16 + 15 = 45.
		file.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)tag.size()});
		file.writeBytes(tag.toByteArray());
		file.writeBytes(new byte[64]);
		return file.toByteArray();
	}
	
	/**
	 * Chooses track info for that row and waits until the progress dialog is removed (Robolectric's
	 * removeDialog only forgets it).
	 */
	private void info(int position) throws InterruptedException
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		ShadowActivity screen = shadowOf(controller.get());
		// The read runs off the main thread, so the loop waits up to about 5 seconds (500 times 10
		// ms), idling the looper each time so the result can be posted and the dialog removed.
		assertNotNull(screen.getDialogById(3));
		for (int i = 0; i < 500 && screen.getDialogById(3) != null; ++i)
		{
			Thread.sleep(10);
			host.idle();
		}
		assertNull(screen.getDialogById(3));
	}
	
	/** A line of the shown info dialog, null when hidden. */
	private static String text(int id)
	{
		TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden lines read as null, so a test can tell a missing field from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
	
	/** Adds a track to the screen's playlist; returns its row. */
	private int add(String uri, AudioItem.TrackType type)
	{
		// The track goes straight into the adapter's playlist; info selects by position, so no
		// view refresh is needed.
		Playlist playlist = ((PlaylistAdapter)((RecyclerView)controller.get().findViewById(R.id.recycler)).getAdapter()).playlist;
		playlist.items.add(new AudioItem(uri, "Radio", "Live dogs", type));
		return playlist.size() - 1;
	}
	
	@Test
	public void assetTagsAreShownKeptOnRecreationAndBlankedForAnAssetWithout() throws Exception
	{
		info(0);
		controller.recreate();
		// Android shows a managed dialog again after recreation; Robolectric's shadow does not.
		controller.get().showDialog(2);
		assertEquals("Bark", text(R.id.title_text));
		assertEquals("Rex", text(R.id.artist_text));
		assertEquals("Dog Days", text(R.id.album_text));
		assertEquals("2019", text(R.id.year_text));
		assertEquals("A short, happy bark.", text(R.id.description_text));
		
		// Growl's asset gives no artist, album or year, so those lines are hidden while the title
		// and description still show.
		info(1);
		assertEquals("Growl", text(R.id.title_text));
		assertNull(text(R.id.artist_text));
		assertNull(text(R.id.album_text));
		assertNull(text(R.id.year_text));
		assertEquals("A low growl.", text(R.id.description_text));
	}
	
	@Test
	public void remoteFileShowsItsId3Tag() throws Exception
	{
		// This path serves the tag built by id3v23, so the dialog shows Rex, Barks and 2020.
		info(add(base + "/tagged.mp3", AudioItem.TrackType.AUDIO));
		assertEquals("Rex", text(R.id.artist_text));
		assertEquals("Barks", text(R.id.album_text));
		assertEquals("2020", text(R.id.year_text));
	}
	
	@Test
	public void liveStreamShowsTheListenersCountedByItsServer() throws Exception
	{
		StreamServer stream = new StreamServer(0, Files.readAllBytes(Paths.get("src/main/assets/howl.ogg")), "Night Howl");
		try
		{
			// Each client reads one byte so the server has counted it; the first is then dropped.
			HttpURLConnection[] listeners = new HttpURLConnection[3];
			for (int i = 0; i < listeners.length; ++i)
			{
				listeners[i] = (HttpURLConnection)new URL(stream.url()).openConnection();
				listeners[i].getInputStream().read();
			}
			listeners[0].disconnect();
			URL statistics = new URL(new URL(stream.url()), "/7.html");
			// The count falls only when the server's next write to the dropped client fails, so
			// the page is polled up to 100 times, 50 ms apart, until it shows 2 current listeners.
			for (int i = 0; i < 100 && !new Scanner(statistics.openStream()).nextLine().contains(">2,"); ++i)
				Thread.sleep(50);
			
			info(add(stream.url(), AudioItem.TrackType.LIVE_STREAM));
			assertEquals("Radio\n\nNight Howl", text(R.id.title_text));
			assertEquals("Stream is online\nListeners: 2 (1 unique)\nPeak listeners: 3\nMaximum listeners: 32\n"
			+ "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		}
		finally
		{
			stream.stop();
		}
	}
	
	@Test
	public void failedReadsToastAndABadStatisticsPageIsNotAskedAgain() throws Exception
	{
		// base has no /live handler, so the read fails and a toast shows.
		int stream = add(base + "/live", AudioItem.TrackType.LIVE_STREAM);
		info(stream);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// The first info fetched base's /7.html once; the second must not fetch it again, so the
		// counter stays 1, and only the item's title shows while the statistics line is hidden.
		info(stream);
		assertEquals(1, statisticsAsked.get());
		assertEquals("Radio", text(R.id.title_text));
		assertNull(text(R.id.shoutcast_text));
		
		// No handler matches /missing.mp3, so the server answers 404 and the read fails.
		info(add(base + "/missing.mp3", AudioItem.TrackType.AUDIO));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		
		// An asset that cannot be opened shows the item's own title, in the dialog and the preview
		info(add("nothere.ogg", AudioItem.TrackType.AUDIO));
		assertEquals("Radio", text(R.id.title_text));
		assertEquals("Radio", ((TextView)controller.get().findViewById(R.id.track_title)).getText().toString());
	}
}
