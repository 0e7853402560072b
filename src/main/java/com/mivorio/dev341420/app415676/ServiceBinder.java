package com.mivorio.dev341420.app415676;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it hands the bound client the service itself. The reference is
 * weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
