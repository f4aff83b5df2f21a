/*
 * Called on the main thread with the parsed status, or with onError for any failure.
 */
package com.selberia.radioPianoRock;

/** Receives the outcome of a ShowInfoTask. */
interface StreamInfoListener {
	void onMetadata(MetadataInfo info);

	void onError();
}
