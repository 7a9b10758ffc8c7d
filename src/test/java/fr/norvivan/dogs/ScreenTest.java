package fr.norvivan.dogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the launcher screen opens with its title, its rows, the ad and the bound service.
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
		assertTrue(served.isSameAs(((PlaylistAdapter)list.getAdapter()).playlist));
		assertEquals("Bark", served.getItem(0).title);
	}
}
