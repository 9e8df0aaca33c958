/*
 * Binder that lets a bound client reach the service object through a weak reference.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		// The weak reference does not keep the service alive, so get() can return null once it is
		// collected.
		serviceRef = new WeakReference<T>(service);
	}
}
