package com.welradex.eminem_song3.eminem;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
