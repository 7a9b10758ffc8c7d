package fr.norvivan.dogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content of the subclass and titles its toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	protected abstract boolean getHandleCustomWindowColor();
	
	public abstract String[] getParentClassNamesArray();
	
	protected abstract boolean isDetailActivity();
	
	protected abstract boolean isParentReachable();
	
	protected abstract boolean isToolbarEnabled();
	
	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();
	
	/**
	 * Called once the ad container may be filled; the subclass loads its ad.
	 */
	public void onDelayedAdLoad()
	{
	}
	
	/**
	 * Called with the colour picked for the toolbar; -1 when there is none.
	 */
	protected void onToolbarSwatchReady(int index, int swatchIndex)
	{
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass's layout is set right after the base setup, so every screen has its views
		// before any later lifecycle step runs.
		setContentView();
	}
	
	protected void setToolbarTitle(int resId)
	{
		// Without an enabled toolbar, or before an action bar has been set, the title goes to the
		// window instead.
		if (isToolbarEnabled() && getSupportActionBar() != null)
			getSupportActionBar().setTitle(resId);
		else
			setTitle(resId);
	}
	
	/**
	 * Finishes the options menu that the subclass inflated with the given inflater.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	public static class AdHelper
	{
		/**
		 * Whether the ad network turns on the given feature for this app.
		 */
		public boolean isEnabled(Context context, String feature)
		{
			return AdManager.isFeatureEnabled(feature);
		}
	}
}
