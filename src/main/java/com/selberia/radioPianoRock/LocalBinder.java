/*
 * A Binder that only carries a weak reference to its service, so clients must check
 * serviceRef.get() for null before use.
 */
package com.selberia.radioPianoRock;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; they reach the service through serviceRef. The weak
 * reference lets a destroyed service be collected while a client still holds the binder.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
