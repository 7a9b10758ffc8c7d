package fr.norvivan.dogs;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which cannot be had here: the ad container gets a plain
 * placeholder banner and no ad feature is turned on.
 */
public final class AdManager
{
	private AdManager()
	{
	}
	
	public static void loadAd(Activity activity, LinearLayout container)
	{
		if (container == null)
			return;
		container.removeAllViews();
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		container.addView(banner);
	}
	
	public static void refresh()
	{
	}
	
	static boolean isFeatureEnabled(String feature)
	{
		return false;
	}
}
