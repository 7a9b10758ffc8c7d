/*
 * Drives playback from the Audio47619 screen through a fresh AppHost per test, whose three rows
 * are Bark, Growl and Howl. The list is laid out at 1080 by 1920 so its rows exist as child views,
 * and adapter onChanged calls are counted in redraws. Clicks and taps are followed by
 * host.runStartedServices so the SoundboardService handles the intents they start; playing()
 * condenses its state to the current title, "paused" or "stopped". Sounds end as the main looper's
 * clock is advanced. The last tests check Playlist navigation alone and how the service treats a
 * play request for a playlist it does not hold.
 */
package fr.norvivan.dogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback from the screen: a row plays its sound, the transport buttons, repeat, share; then
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private AppHost host;
	
	private Audio47619 screen;
	
	private RecyclerView list;
	
	private SoundboardService service;
	
	/**
	 * Counts adapter onChanged calls since launch.
	 */
	private int redraws;
	
	@Before
	public void launch()
	{
		host = new AppHost();
		screen = host.launch().get();
		service = host.service(SoundboardService.class);
		// The binds are recorded as starts too; the host already connected them.
		shadowOf(host.app).clearStartedServices();
		list = (RecyclerView)screen.findViewById(R.id.recycler);
		// A spec of 0 is UNSPECIFIED; the layout at screen size makes the rows child views that
		// tap() can click.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				++redraws;
			}
		});
	}
	
	private int click(int viewId) throws Exception
	{
		screen.findViewById(viewId).performClick();
		// Returns what host.runStartedServices gives; the transport test expects 0 from next and
		// prev while the service holds another list.
		return host.runStartedServices();
	}
	
	private void tap(int row) throws Exception
	{
		list.getChildAt(row).performClick();
		host.runStartedServices();
	}
	
	private Playlist screenList()
	{
		return ((PlaylistAdapter)list.getAdapter()).playlist;
	}
	
	private String playing()
	{
		// Service state as one string, so asserts can compare titles and states alike.
		return service.isPlaying() ? service.getCurrentItem().title : service.isPaused() ? "paused" : "stopped";
	}
	
	/** Lets the sound play to its end: the host gives Bark 400 ms, Growl 600, Howl 800. */
	private void finish(int ms)
	{
		// Advances the main looper's clock by ms, running what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	@Test
	public void tapOnRowPlaysThatSoundAndStateBroadcastRedrawsTheList() throws Exception
	{
		tap(1);
		assertEquals("Growl", playing());
		assertTrue(service.getSeekPosition() >= 0);
		// The service holds the very list the screen shows, not a copy.
		assertSame(screenList(), service.getPlaylist());
		assertEquals(1, screenList().getCurrentIndex());
		assertTrue(redraws > 0);
	}
	
	@Test
	public void aSoundThatCannotPlayShowsTheErrorAsTrackTitle() throws Exception
	{
		// A file that does not exist makes playback fail; the service stays stopped and the title
		// view shows the exception text.
		screenList().getItem(0).uri = "missing.ogg";
		tap(0);
		assertEquals("stopped", playing());
		assertTrue(((TextView)screen.findViewById(R.id.track_title)).getText().toString()
		.startsWith("Unable to play the sound: java.io.FileNotFoundException"));
	}
	
	@Test
	public void transportButtonsMoveLocallyUntilPlayHandsTheListToTheService() throws Exception
	{
		Playlist other = new Playlist.Builder(host.app).addTracks(new String[]{"bark.ogg"}, null, null, null).build();
		other.id = "other";
		service.setPlaylist(other);
		// The service holds another list, so next and prev only move the screen's index; a second
		// prev at 0 stays at 0.
		assertEquals(0, click(R.id.next));
		assertEquals(1, screenList().getCurrentIndex());
		assertEquals(0, click(R.id.prev));
		assertEquals(0, click(R.id.prev));
		assertEquals(0, screenList().getCurrentIndex());
		assertEquals(0, other.getCurrentIndex());
		
		// Play hands the screen's list to the service, which then follows the transport buttons.
		click(R.id.play);
		assertTrue(screenList().isSameAs(service.getPlaylist()));
		assertEquals("Bark", playing());
		finish(200);
		click(R.id.pause);
		assertEquals("paused", playing());
		click(R.id.play);
		assertEquals("Bark", playing());
		// Resuming after the 200 ms played keeps the position instead of restarting.
		assertTrue(service.getSeekPosition() >= 200);
		click(R.id.next);
		assertEquals("Growl", playing());
		click(R.id.prev);
		assertEquals("Bark", playing());
		click(R.id.stop);
		assertEquals("stopped", playing());
	}
	
	private void repeat(String toast, String mode, int menuId)
	{
		// Each click on the indicator moves to the next mode, checked in its toast, the saved
		// preference, the service and the checked menu item.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(mode, host.app.getSharedPreferences("fr.norvivan.dogs.SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
		assertEquals(mode, service.getRepeatMode().name());
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(menuId).isChecked());
	}
	
	@Test
	public void repeatCyclesIsSavedCheckedInTheMenuAndHonouredWhenASoundEnds() throws Exception
	{
		tap(2);
		repeat("Repeating the current sound", "ONE_TRACK", R.id.repeat_mode_single);
		// 900 ms is past Howl's 800, so Howl ends and plays again under ONE_TRACK.
		finish(900);
		assertEquals("Howl", playing());
		repeat("Repeating all sounds", "ALL_TRACKS", R.id.repeat_mode_all);
		// Under ALL_TRACKS, Howl, the last row, is followed by Bark, the first.
		finish(800);
		assertEquals("Bark", playing());
		repeat("Repeat is off", "OFF", R.id.repeat_mode_off);
		// With repeat off, Bark ends after 400 ms and nothing follows.
		finish(400);
		assertEquals("stopped", playing());
		
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// A screen built afterwards starts with the mode chosen from the menu.
		Audio47619 next = Robolectric.buildActivity(Audio47619.class).setup().get();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((PlaylistAdapter)((RecyclerView)next.findViewById(R.id.recycler))
		.getAdapter()).playlist.repeatMode);
	}
	
	private String share()
	{
		shadowOf(screen).clickMenuItem(R.id.share);
		// The share item starts an ACTION_SEND activity; its text names the current sound.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
	
	@Test
	public void optionsShareWhatIsListenedToAndStop() throws Exception
	{
		// Before any tap, row 0's Bark is the current sound.
		assertEquals("Listening to Bark", share());
		tap(1);
		assertEquals("Listening to Growl", share());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.runStartedServices();
		assertEquals("stopped", playing());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
		// This screen's menu has no refresh item.
		assertEquals(null, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}
	
	@Test
	public void aSoundEndingAdvancesOnlyWhenAutoAdvancingAndStopsAfterTheLast() throws Exception
	{
		tap(1);
		service.setAutoAdvance(true);
		// Growl ends after 600 ms and the next row plays; Howl, the last, ends after 800 ms and
		// playback stops.
		finish(600);
		assertEquals("Howl", playing());
		finish(800);
		assertEquals("stopped", playing());
	}
	
	@Test
	public void navigationWrapsAtTheEndsOnlyWhenRepeatingAll()
	{
		Playlist playlist = screenList();
		// At either end a move fails and the index stays put unless repeat is ALL_TRACKS, which
		// wraps 0 back to 2 and 2 on to 0.
		playlist.setCurrentIndex(2);
		assertFalse(playlist.moveToNext(Playlist.ChangeReason.MANUAL));
		playlist.setCurrentIndex(0);
		assertFalse(playlist.moveToPrevious());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.ChangeReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// A list with no tracks has nothing to move to.
		assertFalse(new Playlist.Builder(host.app).build().moveToNext(Playlist.ChangeReason.MANUAL));
	}
	
	@Test
	public void playForAListNotHeldWaitsForItsLoadAndANewCopyKeepsTheTrack() throws Exception
	{
		Intent load = new Intent("load", null, host.app, Audio47619_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction()).putExtra("fr.norvivan.dogs.extra.TRACK_INDEX", 2)
		.putExtra("fr.norvivan.dogs.extra.PLAYLIST_ID", "saved").putExtra("fr.norvivan.dogs.extra.TITLE", "Howl")
		.putExtra("fr.norvivan.dogs.extra.PLAYLIST_LOAD_INTENT",
		PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		// The service does not hold "saved", so it starts the load intent and shows the requested
		// title in the meantime.
		service.onStartCommand(play, 0, 1);
		assertEquals("load", shadowOf(host.app).getNextStartedService().getAction());
		assertEquals("Howl", service.getNowPlayingText());
		
		Playlist saved = new Playlist.Builder(host.app).addTracks(new String[]{"bark.ogg", "growl.ogg", "howl.ogg"},
		new String[]{"Bark", "Growl", "Howl"}, null, null).build();
		saved.id = "saved";
		// Once the list is loaded the service adopts it and plays track 2, Howl.
		AudioService.onPlaylistLoaded(saved);
		host.idle();
		assertEquals("Howl", playing());
		assertSame(saved, service.getPlaylist());
		
		Playlist copy = new Playlist.Builder(host.app).addTracks(new String[]{"bark.ogg", "growl.ogg", "howl.ogg"},
		null, null, null).build();
		copy.id = "saved";
		// A new list with the same id replaces the held one and takes over its current index of 2.
		AudioService.updatePlaylist(copy);
		host.idle();
		assertSame(copy, service.getPlaylist());
		assertEquals(2, copy.getCurrentIndex());
	}
}
