/*
 * Binder carrying only a WeakReference, so holding the binder does not keep the service alive, and
 * serviceRef.get() must be null-checked.
 */
package com.galravik.californiaradio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients. The service is held weakly, so the reference may
 * come back null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
