/*
 * Gives a bound client in the same process a direct handle on the service; the client calls
 * service.get(), which returns null once the service has been collected.
 */
package com.fennorex.aghanimihjdi201;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** <p>The binder a local service returns: it hands the bound client the service itself. */
public class LocalBinder<T> extends Binder {

	/** Weak, so a client that keeps the binder does not keep a destroyed service. */
	public final WeakReference<T> service;

	public LocalBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
