package fr.norvivan.dogs;

/**
 * TODO issue 7: the device's connection state.
 */
final class ConnectivityChecker
{
	static boolean isConnected()
	{
		return true;
	}
}
