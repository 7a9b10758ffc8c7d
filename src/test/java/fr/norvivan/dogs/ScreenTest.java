/*
 * Checks, under Robolectric, that launching Audio47619 through AppHost shows its title, three
 * playlist rows and one view in the ad container. It also checks that the bound SoundboardService
 * serves the very playlist the list's adapter holds. A second test sends an error broadcast,
 * recreates the activity and expects the reported message to still be in the track title view.
 */
package fr.norvivan.dogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher screen opens with its title, its rows, the ad and the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@Test
	public void launcherScreenOpensWithItsSoundsAndBindsTheService()
	{
		AppHost host = new AppHost();
		Audio47619 screen = host.launch().get();
		
		assertEquals("Dog Sounds", screen.getSupportActionBar().getTitle().toString());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals(1, ((LinearLayout)screen.findViewById(R.id.contentAdLayout)).getChildCount());
		
		Playlist served = host.service(SoundboardService.class).getPlaylist();
		assertNotNull(served);
		// The adapter and the service must share one playlist, and isSameAs is the check for that
		// rather than a comparison of contents.
		assertTrue(served.isSameAs(((PlaylistAdapter)list.getAdapter()).playlist));
		assertEquals("Bark", served.getItem(0).title);
	}
	
	/**
	 * The status the service reported stays on the screen after recreation.
	 */
	@Test
	public void recreationKeepsTheStatusText()
	{
		AppHost host = new AppHost();
		ActivityController<Audio47619> controller = host.launch();
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("fr.norvivan.dogs.broadcast.ERROR")
		.putExtra("fr.norvivan.dogs.extra.ERROR_MESSAGE", "Unable to play"));
		// A local broadcast is delivered through the main looper, so idle runs the receiver before
		// recreate tears the activity down; the second idle lets the new activity settle before
		// its view is read.
		host.idle();
		controller.recreate();
		host.idle();
		assertEquals("Unable to play", ((TextView)controller.get().findViewById(R.id.track_title)).getText().toString());
	}
}
