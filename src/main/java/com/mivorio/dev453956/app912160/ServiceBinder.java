/*
 * Gives bound clients a weak reference to the service, so the binder does not keep the service
 * alive, and get() may return null.
 */
package com.mivorio.dev453956.app912160;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: they take the service itself from it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
