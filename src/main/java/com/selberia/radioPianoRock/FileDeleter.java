/*
 * Runs the deletions on the AsyncTask background thread and hands one combined result to the
 * callback on the main thread.
 */
package com.selberia.radioPianoRock;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 * A path whose file does not exist counts as deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true, so an empty list, or one with only null or empty paths, reports success.
		// One failed delete makes the result false, but the remaining paths are still tried.
		boolean deleted = true;
		for (String path : paths) {
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists() && !file.delete()) {
					deleted = false;
				}
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onDeleteResult(deleted != null && deleted);
		}
	}
}
