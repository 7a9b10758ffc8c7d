package fr.norvivan.dogs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients: a reference to the service itself.
 */
class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;
	
	ServiceBinder(T service)
	{
		// Weak, so a client holding the binder does not keep the service alive; get() may return
		// null.
		serviceRef = new WeakReference<T>(service);
	}
}
