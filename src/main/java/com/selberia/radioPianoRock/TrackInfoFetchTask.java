/*
 * Reads tags off the main thread. doInBackground points a MediaMetadataRetriever at the url,
 * copies four tags with readTags and releases the retriever in every case. onPostExecute passes
 * the result through deliver. Any failure yields null, which is reported as onError. The helpers
 * are static and take everything as arguments, so they depend on no task state.
 */
package com.selberia.radioPianoRock;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of an audio file by its url and hands them to the listener
 * on the main thread. A cancelled task calls nothing.
 */
public class TrackInfoFetchTask extends AsyncTask<String, Void, String[]> implements CancellableTask {

	private final TrackInfoListener listener;

	public TrackInfoFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a header map is the one that accepts a network url; the map is
			// empty, so no extra headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (Exception e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags, isCancelled());
	}

	/** Title, artist, album and year from a retriever that has its data source; "" when missing. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		String[] tags = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String value = retriever.extractMetadata(keys[i]);
			// Missing keys become empty strings, so listeners never receive null.
			tags[i] = value != null ? value : "";
		}
		return tags;
	}

	/** Releases the retriever, ignoring failures. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing more to free.
		}
	}

	/** Calls onTrackInfo with the tags, or onError when they are null; nothing once cancelled. */
	static void deliver(TrackInfoListener listener, String[] tags, boolean cancelled) {
		if (listener == null || cancelled) {
			return;
		}
		if (tags != null) {
			// The indexes follow the keys array: title, artist, album, year.
			listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
		} else {
			listener.onError();
		}
	}
}
