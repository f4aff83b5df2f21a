/*
 * Runs one status request off the main thread. doInBackground builds the status address from the
 * stream url's protocol, host and port, and fetches it with five-second timeouts. It reads at most
 * MAX_BYTES and parses the text with MetadataInfo.parse. Any failure or non-200 answer becomes
 * null, which onPostExecute reports as onError.
 */
package com.selberia.radioPianoRock;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its /7.html status page and hands the parsed
 * MetadataInfo, or an error, to the listener on the main thread. A cancelled task calls nothing.
 */
public class ShowInfoTask extends AsyncTask<String, Void, MetadataInfo> implements CancellableTask {

	private static final int TIMEOUT_MILLIS = 5000;

	/** A status page is tiny; anything longer is most likely the audio stream itself. */
	private static final int MAX_BYTES = 16 * 1024;

	/** Shoutcast servers answer /7.html only to browsers. */
	static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
			+ "(KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	private final StreamInfoListener listener;

	public ShowInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected MetadataInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// Should parse return null, that too reaches the listener as onError.
			return MetadataInfo.parse(read(connection.getInputStream()));
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				// Checked after each chunk, so up to MAX_BYTES plus one 4096-byte chunk may be
				// buffered before reading stops.
				if (out.size() > MAX_BYTES) {
					throw new IOException("Status page too long");
				}
			}
			// Decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(MetadataInfo info) {
		// A null listener is allowed, and the result is then dropped.
		if (listener == null || isCancelled()) {
			return;
		}
		if (info != null) {
			listener.onMetadata(info);
		} else {
			listener.onError();
		}
	}
}
