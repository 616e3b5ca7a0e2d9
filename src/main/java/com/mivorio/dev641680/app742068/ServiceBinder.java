package com.mivorio.dev641680.app742068;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound client receives from a local service: serviceRef gives the service itself, without
 * the binder keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
