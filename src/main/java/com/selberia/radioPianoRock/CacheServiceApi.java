/*
 * Declares the listener type through which cache state changes reach clients, keyed by string.
 */
package com.selberia.radioPianoRock;

/**
 * What the audio cache service offers to its clients.
 */
public interface CacheServiceApi {

	/** Told about every state change of a cached item. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
