package fr.norvivan.dogs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection state, from the ConnectivityManager of the running application (its
 * callers have no context to give).
 */
final class ConnectivityChecker
{
	static boolean isConnected()
	{
		try
		{
			// Reached by reflection, as ActivityThread is not public API; any reflective failure
			// counts as not connected.
			Context context = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication")
			.invoke(null);
			NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
			.getActiveNetworkInfo();
			// No active network also counts as not connected.
			return info != null && info.isConnected();
		}
		catch (ReflectiveOperationException e)
		{
			return false;
		}
	}
}
