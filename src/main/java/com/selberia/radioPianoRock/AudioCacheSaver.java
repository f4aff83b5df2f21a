/*
 * Saves one registered map per intent on the worker thread. onStartCommand promotes the service to
 * the foreground before each intent is queued, and onDestroy leaves the foreground. save and
 * startInForeground are static, so AudioCacheUpdater shares the same write path and notification.
 */
package com.selberia.radioPianoRock;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to the app's files, as a foreground
 * service, and broadcasts SAVED, ERROR (no map or write failed) or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 0x5a7e0ac1;
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start; reusing the same id replaces the notification instead of adding
		// another.
		startInForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.selberia.radioPianoRock.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheByKey(filename);
		// ERROR is the default: it stands when no map is registered under the name or the write
		// throws.
		String action = "com.selberia.radioPianoRock.AudioCacheSaver.broadcast.ERROR";
		// Set by onDestroy on the main thread; once it is seen, nothing is written.
		if (cancelled) {
			action = "com.selberia.radioPianoRock.AudioCacheSaver.broadcast.CANCELLED";
		} else if (map != null) {
			try {
				save(this, filename, map);
				action = "com.selberia.radioPianoRock.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// Reported as ERROR.
			}
		}
		Intent msg = new Intent(action);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.selberia.radioPianoRock.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	/** Writes map to a temporary file in the app's files, then renames it to filename. */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// Writing to a temporary file and renaming it means the real file is only ever replaced by
		// a complete one.
		File tmp = context.getFileStreamPath(filename + ".tmp");
		OutputStream out = context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE);
		try {
			map.writeTo(out);
		} finally {
			out.close();
		}
		// A failed rename removes the temporary file and leaves any earlier file in place.
		if (!tmp.renameTo(context.getFileStreamPath(filename))) {
			tmp.delete();
			throw new IOException("Unable to rename " + tmp);
		}
	}

	/** Makes service a foreground service, creating the "audio_cache" channel if missing. */
	static void startInForeground(Service service, int id) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O on; the lookup keeps the channel from being recreated
		// on each start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel("audio_cache") == null) {
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build());
	}
}
