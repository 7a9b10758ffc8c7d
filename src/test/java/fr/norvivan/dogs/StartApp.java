/*
 * Launches Audio47619 through AppHost and prints to standard output its action bar title, the
 * title of each row the list lays out, and each options menu entry; it asserts nothing, so it
 * fails only if launching or reading throws.
 */
package fr.norvivan.dogs;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see README): launches the launcher screen with its services
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Audio47619 screen = new AppHost().launch().get();
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// Without a measure and layout the RecyclerView has no child rows, and the loop would
		// print none.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); ++i)
			System.out.println("Row " + i + ": " + ((TextView)list.getChildAt(i).findViewById(R.id.title)).getText());
		ShadowActivity shadow = shadowOf(screen);
		Menu menu = shadow.getOptionsMenu();
		// The options menu may be null when none was created, and then no entries are printed.
		for (int i = 0; menu != null && i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			System.out.println("Menu: " + item.getTitle());
		}
	}
}
