/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent checks the item
 * and picks the shared folder for the ringtone type. From Android 10 it inserts a media store
 * entry and writes through it; before that it copies into the public folder and registers the
 * file. The resulting uri becomes the default sound of the type. Every failure, including an
 * unknown type, becomes an ERROR broadcast carrying the message, and both outcomes echo the
 * requested type. openAudio is the one source for assets, local files and http downloads.
 */
package com.selberia.radioPianoRock;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a playlist item's audio into the shared ringtones, notifications or alarms folder,
 * registers it with the media store and makes it the default sound of that type. The outcome goes
 * out as a local RINGTONE_SET or ERROR broadcast with category DEFAULT.
 */
public class SetRingtoneService extends IntentService {

	static final String PREFIX = "com.selberia.radioPianoRock.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_URI = PREFIX + "URI";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Read before the try so the broadcast can report the type even when everything else
		// fails; a missing extra gives 0, which directoryFor rejects.
		int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
		Intent result;
		try {
			AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
			if (item == null || item.uri == null || item.uri.length() == 0) {
				throw new IOException("No audio item");
			}
			// A live stream has no fixed file to copy.
			if (item.type.isLiveStream()) {
				throw new IOException("A live stream cannot be set as a sound");
			}
			String directory = directoryFor(type);
			String name = Uri.parse(item.uri).getLastPathSegment();
			if (name == null || name.trim().length() == 0) {
				throw new IOException("No file name in " + item.uri);
			}
			// getLastPathSegment returns the decoded segment, so an encoded slash can appear in it
			// and would otherwise turn the name into a subfolder.
			name = name.replace('/', '_');
			// Only used for asset items, as the asset subfolder.
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uri = insertAndWrite(item, folder, name, directory, type);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				File file = new File(dir, name);
				copyAudio(item, folder, file);
				uri = register(file, item.title, type);
			}
			// Reached only after the copy and registration succeed, so a failed copy never changes
			// the default sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
			result.putExtra(EXTRA_URI, uri.toString());
		} catch (Exception e) {
			result = new Intent(ACTION_ERROR);
			// Some exceptions carry no message, so their string form is the fallback.
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		// Receivers that filter on category DEFAULT match only because the category is added here.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Maps the three RingtoneManager types to their Environment folder names; any other value,
	 * including 0 or a combination of types, is an error.
	 */
	private static String directoryFor(int type) throws IOException {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IOException("Unknown ringtone type " + type);
		}
	}

	/** Writes the item's audio to target, unless target is the item's own file. */
	private void copyAudio(AudioItem item, String folder, File target) throws IOException {
		// For file: or absolute-path items the canonical paths are compared, so a track already at
		// the target is never opened for reading and truncating writing at once.
		if ((item.uri.startsWith("file:") || item.uri.startsWith("/"))
				&& localFile(item).getCanonicalFile().equals(target.getCanonicalFile())) {
			return;
		}
		try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		} catch (IOException e) {
			// Drops the partial file so nothing half-written is registered later.
			target.delete();
			throw e;
		}
	}

	/**
	 * From Android 10 the shared folders are the media store's: it makes the entry and its file
	 * under the type's folder, and the audio is written through it.
	 */
	private Uri insertAndWrite(AudioItem item, String folder, String name, String directory, int type) throws IOException {
		ContentValues values = soundValues(name, item.title, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// RELATIVE_PATH places the entry under the type's folder, e.g. Ringtones/.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		try (InputStream in = openAudio(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
			copy(in, out);
		} catch (IOException | RuntimeException e) {
			// Removes the entry the insert created, also on runtime failures such as writing to a
			// null output stream.
			getContentResolver().delete(uri, null, null);
			throw e;
		}
		return uri;
	}

	private static File localFile(AudioItem item) {
		// A file: uri is parsed to its decoded path; any other value is taken as a plain path.
		return item.uri.startsWith("file:") ? new File(Uri.parse(item.uri).getPath()) : new File(item.uri);
	}

	/** Opens the item's audio: its asset under folder, its local file or its web address. */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the asset root; a non-empty folder is prefixed, e.g.
			// sounds and a.mp3 give sounds/a.mp3.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.uri.startsWith("file:") || item.uri.startsWith("/")) {
			return new FileInputStream(localFile(item));
		}
		// An item that is no asset, no local file and not downloadable is refused before any
		// connection is tried.
		if (!item.isDownloadable()) {
			throw new IOException("Cannot read " + item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		int code = connection.getResponseCode();
		// Any code other than 200 is an error, and the connection is closed before throwing.
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until read returns -1; neither stream is closed here, which the
		// callers' try blocks do.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/** Adds the file to the media store as a sound of the type; Uri.fromFile when that fails. */
	private Uri register(File file, String title, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = soundValues(file.getName(), title, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		// The file uri fallback still lets setActualDefaultRingtoneUri run when the insert gives
		// no entry.
		return uri != null ? uri : Uri.fromFile(file);
	}

	/** Title, MIME type from the name's extension (audio/mpeg when unknown) and the type's flags. */
	private static ContentValues soundValues(String name, String title, int type) {
		// The extension after the last dot picks the MIME type case-insensitively, e.g. TONE.OGG
		// looks up ogg; no dot, or an extension the map lacks, gives audio/mpeg.
		int dot = name.lastIndexOf('.');
		String mime = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
		ContentValues values = new ContentValues();
		// An empty or null title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// For any type directoryFor accepts, exactly one of the three sound flags above is true,
		// and the entry is never marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}
}
