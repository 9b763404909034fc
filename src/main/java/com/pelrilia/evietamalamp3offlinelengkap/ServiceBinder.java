/*
 * Wraps a service object in a Binder so that a client binding from the same process can take it
 * back out through getService.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a client in this process gets the service itself back.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}

}
