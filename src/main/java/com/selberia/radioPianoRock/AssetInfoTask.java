/*
 * Runs the tag read off the main thread and uses TrackInfoFetchTask's helpers to read the tags,
 * release the retriever and deliver the result.
 */
package com.selberia.radioPianoRock;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads title, artist, album and year of a packaged asset through its descriptor, which it
 * closes, and hands them to the listener on the main thread. A cancelled task calls nothing.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements CancellableTask {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used; a null one yields null tags, which go to deliver just
		// like a failed read.
		AssetFileDescriptor fd = fds[0];
		if (fd == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfoFetchTask.readTags(retriever);
		} catch (Exception e) {
			return null;
		} finally {
			TrackInfoFetchTask.release(retriever);
			try {
				fd.close();
			} catch (Exception e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		TrackInfoFetchTask.deliver(listener, tags, isCancelled());
	}
}
