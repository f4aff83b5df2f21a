/*
 * Handles each intent on IntentService's worker thread. The FILENAME extra names a file in private
 * storage, which is parsed with the default capacity and no remove callback. The reply broadcast
 * carries the same FILENAME and the MERGE_AND_DELETE flag copied from the request, so the receiver
 * can match it.
 */
package com.selberia.radioPianoRock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from the app's files, registers it with AudioCacheService under its file
 * name and broadcasts LOADED, FILE_NOT_FOUND, ERROR (damaged file) or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
		String action;
		try {
			if (filename == null || filename.length() == 0) {
				// A missing or empty name is reported exactly like a missing file.
				throw new FileNotFoundException();
			}
			InputStream in = openFileInput(filename);
			try {
				AudioCacheMap map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize(), null);
				// Checked after the read, so a map finished while the service is being destroyed
				// is never registered.
				if (cancelled) {
					action = "com.selberia.radioPianoRock.AudioCacheLoader.broadcast.CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, map);
					action = "com.selberia.radioPianoRock.AudioCacheLoader.broadcast.LOADED";
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			action = "com.selberia.radioPianoRock.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.selberia.radioPianoRock.AudioCacheLoader.broadcast.ERROR";
		}
		Intent msg = new Intent(action);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.selberia.radioPianoRock.extra.FILENAME", filename);
		msg.putExtra("com.selberia.radioPianoRock.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.selberia.radioPianoRock.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
