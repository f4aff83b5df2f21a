/*
 * A started Service that queues download requests and runs them in order on one worker thread. The
 * worker is created on demand and dropped when the queue empties, which also stops the service.
 * onStartCommand, cancel, next and onDestroy share the queue under the service's lock. currentUri
 * and cancelCurrent are volatile so the worker sees a cancel while it copies bytes. download sends
 * exactly one final CANCELLED, ERROR or DOWNLOADED broadcast per request.
 */
package com.selberia.radioPianoRock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Downloads files one at a time on a worker thread into TO_PATH + ".part", renamed to TO_PATH
 * when complete. Each step goes out as a local broadcast carrying the request's extras. The
 * CANCEL action stops the download of FROM_URI or drops it from the queue.
 */
public class FileDownloader extends Service {
	private static final String FROM_URI = "com.selberia.radioPianoRock.extra.FROM_URI";

	private final ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
	private Thread worker;
	/**
	 * The latest start id, passed to stopSelf when the queue empties, so that a newer start is not
	 * cut off.
	 */
	private int lastStartId;
	private volatile String currentUri;
	/**
	 * Checked between reads in fetch; next resets it for each new request.
	 */
	private volatile boolean cancelCurrent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A cancel request is handled at once and never queued; requests without FROM_URI are
		// ignored.
		if (intent != null && "com.selberia.radioPianoRock.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancel(intent);
		} else if (intent != null && intent.getStringExtra(FROM_URI) != null) {
			queue.add(intent);
			// Only one worker exists at a time; next clears this field under the same lock when it
			// finds nothing left.
			if (worker == null) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						Intent request;
						while ((request = next()) != null) {
							download(request);
						}
					}
				}, "FileDownloader");
				worker.start();
			}
		}
		// With no worker running, nothing keeps the service alive, so this start is released now.
		if (worker == null) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Cancels the running or a queued download; an unknown uri is reported as cancelled too. */
	private void cancel(Intent request) {
		String uri = request.getStringExtra(FROM_URI);
		if (uri == null) {
			return;
		}
		// The running download is stopped through the flag: fetch leaves its copy loop and
		// download reports CANCELLED.
		if (uri.equals(currentUri)) {
			cancelCurrent = true;
			return;
		}
		// Every queued request for the uri is removed. The broadcast then carries the extras of
		// the last one removed, or of the cancel intent when none was queued.
		for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
			Intent queued = it.next();
			if (uri.equals(queued.getStringExtra(FROM_URI))) {
				it.remove();
				request = queued;
			}
		}
		send(event("com.selberia.radioPianoRock.FileDownloader.broadcast.CANCELLED", request));
	}

	/** The next request, or null after stopping the service when the queue is empty. */
	private synchronized Intent next() {
		Intent request = queue.poll();
		currentUri = request != null ? request.getStringExtra(FROM_URI) : null;
		cancelCurrent = false;
		// Clearing worker and stopping here, under the lock, means a start that arrives afterwards
		// sees no worker and creates a new one.
		if (request == null) {
			worker = null;
			stopSelf(lastStartId);
		}
		return request;
	}

	@Override
	public synchronized void onDestroy() {
		queue.clear();
		// Makes a running fetch stop at its next read.
		cancelCurrent = true;
		super.onDestroy();
	}

	private Intent event(String action, Intent request) {
		Intent msg = new Intent(action);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtras(request);
		return msg;
	}

	private void send(Intent msg) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
	}

	private void download(Intent request) {
		String to = request.getStringExtra("com.selberia.radioPianoRock.extra.TO_PATH");
		File target = new File(to != null ? to : "");
		File part = new File(target.getPath() + ".part");
		send(event("com.selberia.radioPianoRock.FileDownloader.broadcast.DOWNLOADING", request));
		boolean cancelled = false;
		String error = null;
		try {
			if (to == null || to.length() == 0) {
				throw new IOException("No destination path");
			}
			// Without OVERWRITE, an existing target is kept and reported as DOWNLOADED without any
			// fetch.
			if (request.getBooleanExtra("com.selberia.radioPianoRock.extra.OVERWRITE", false) || !target.exists()) {
				cancelled = !fetch(request, part);
				if (!cancelled && !part.renameTo(target)) {
					throw new IOException("Unable to rename " + part);
				}
			}
		} catch (Exception e) {
			// When the flag was already set, the failure is reported as CANCELLED rather than
			// ERROR.
			cancelled = cancelCurrent;
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		Intent msg;
		if (cancelled) {
			msg = event("com.selberia.radioPianoRock.FileDownloader.broadcast.CANCELLED", request);
		} else if (error != null) {
			msg = event("com.selberia.radioPianoRock.FileDownloader.broadcast.ERROR", request);
			msg.putExtra("com.selberia.radioPianoRock.extra.ERROR_MESSAGE", error);
		} else {
			msg = event("com.selberia.radioPianoRock.FileDownloader.broadcast.DOWNLOADED", request);
		}
		// The partial file is removed on any failure or cancel; after a successful rename, part no
		// longer exists.
		if (cancelled || error != null) {
			part.delete();
		}
		send(msg);
	}

	/** Downloads into part; false when cancelled. */
	private boolean fetch(Intent request, File part) throws IOException {
		URL url = new URL(request.getStringExtra(FROM_URI));
		String accept = request.getStringExtra("com.selberia.radioPianoRock.extra.ACCEPT_HEADER");
		URLConnection connection;
		HttpURLConnection http = null;
		try {
			// Up to 5 redirects are followed here. A sixth 3xx reply falls through to the status
			// check and fails as "HTTP 3xx".
			for (int redirects = 0; ; ++redirects) {
				connection = url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (accept != null && accept.length() > 0) {
					connection.setRequestProperty("Accept", accept);
				}
				// Connections that are not HTTP skip the status and redirect checks.
				if (!(connection instanceof HttpURLConnection)) {
					break;
				}
				http = (HttpURLConnection) connection;
				http.setInstanceFollowRedirects(true);
				int code = http.getResponseCode();
				String location = http.getHeaderField("Location");
				// Redirects between http and https are not followed by HttpURLConnection itself.
				if (code >= 300 && code < 400 && location != null && redirects < 5) {
					http.disconnect();
					url = new URL(url, location);
					continue;
				}
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code);
				}
				break;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra("com.selberia.radioPianoRock.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				// Parameters are cut off and case is ignored, so "Audio/MPEG; charset=x" is
				// checked as "audio/mpeg".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (refused.contains(mime)) {
					throw new IOException("Unacceptable content type " + mime);
				}
			}
			// An unknown length of -1 is sent as a total of 0.
			long total = Math.max(connection.getContentLength(), 0);
			File dir = part.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				long done = 0;
				// Long.MIN_VALUE makes the first chunk always send a PROGRESS event; after that,
				// events go out at most every 500 ms.
				long due = Long.MIN_VALUE;
				int n;
				while (!cancelCurrent && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.nanoTime() / 1000000L;
					if (now >= due) {
						due = now + 500;
						Intent msg = event("com.selberia.radioPianoRock.FileDownloader.broadcast.PROGRESS", request);
						msg.putExtra("com.selberia.radioPianoRock.extra.PROGRESS_BYTES", done);
						msg.putExtra("com.selberia.radioPianoRock.extra.TOTAL_BYTES", total);
						send(msg);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel set during the last read still counts, so the .part file is then not
			// renamed.
			return !cancelCurrent;
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}
}
