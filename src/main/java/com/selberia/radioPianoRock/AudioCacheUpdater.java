/*
 * Handles only the SET_DOWNLOADED action; other intents are dropped without a broadcast. The map
 * to change is the one registered under AUDIO_CACHE_FILENAME, or else the file read from disk, or
 * else a new map when no file exists. The change is written through AudioCacheSaver.save.
 */
package com.selberia.radioPianoRock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not current: the entry KEY becomes
 * DOWNLOADED and retained with PATH's file name, and the file is saved. Runs as a foreground
 * service and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 0x5a7e0ac2;
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.selberia.radioPianoRock.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String action = "com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.ERROR";
		if (cancelled) {
			action = "com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.CANCELLED";
		} else {
			try {
				setDownloaded(intent.getStringExtra("com.selberia.radioPianoRock.extra.AUDIO_CACHE_FILENAME"),
						intent.getStringExtra("com.selberia.radioPianoRock.extra.KEY"),
						intent.getStringExtra("com.selberia.radioPianoRock.extra.PATH"));
				action = "com.selberia.radioPianoRock.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
				// Reported as ERROR.
			}
		}
		Intent msg = new Intent(action);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so KEY, PATH and the cache file name go back to the
		// sender.
		msg.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	private void setDownloaded(String filename, String key, String path) throws IOException {
		// Any missing or empty extra ends as ERROR through this exception.
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
			throw new IOException("Missing extras");
		}
		AudioCacheMap map = AudioCacheService.getCacheByKey(filename);
		if (map == null) {
			try {
				InputStream in = openFileInput(filename);
				try {
					map = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize(), null);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
		}
		// Only the last path segment is kept, and getFilePath later joins it to the map's
		// directory, whatever folder PATH named.
		map.setFileName(key, new File(path).getName());
		map.setRetained(key, true);
		// Set last; setState reports to statusListener, which may be set on a registered map but
		// is never set on one read here.
		map.setState(key, CacheItem.CacheState.DOWNLOADED);
		AudioCacheSaver.save(this, filename, map);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}
}
