/*
 * Tracks, for each source uri, a file name, status, progress and retained flag. Listener fields
 * are copied into a local before each call, so another thread may swap them at any time. report
 * runs outside the lock, so listeners are called without the map's monitor held. Readers receive
 * copies, so stored items change only through the setters.
 */
package com.selberia.radioPianoRock;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cache entries by uri, bounded by a capacity and kept in access order. When a new entry makes
 * the map exceed its capacity the least recently used entry falls out and its file is deleted.
 * Methods are synchronized, because services use the map on worker threads. Saved as JSON:
 * {"version":1,"items":[{"uri":..,"file":..,"status":..,"retained":..,"progress":..}]}, eldest
 * entry first.
 */
public class AudioCacheMap {

	/** Told when an evicted entry's file was deleted (success) or could not be deleted. */
	public interface RemoveCallback {
		void onRemove(String fromUri, String toPath, boolean success);
	}

	/** A sentinel that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public RemoveCallback removeCallback;
	public CacheServiceApi.StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, RemoveCallback removeCallback) {
		this.capacity = capacity;
		this.removeCallback = removeCallback;
		// The third argument turns on access order: items.get in getItem and entry moves that key
		// to the tail, which protects it from eviction; containsKey leaves the order alone.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insert. With capacity 2 holding a and b, putting c evicts a.
				// With capacity 0, as in EMPTY, every insert is evicted at once.
				if (size() > AudioCacheMap.this.capacity) {
					evicted(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void evicted(String uri, CacheItem item) {
		// An entry with no file name has nothing to delete and gets no callback; a file that is
		// already gone counts as deleted.
		if (item.filename.length() > 0) {
			String path = pathOf(item.filename);
			File file = new File(path);
			boolean deleted = !file.exists() || file.delete();
			// Read once, so a concurrent change to the field cannot null it between the check and
			// the call.
			RemoveCallback callback = removeCallback;
			if (callback != null) {
				callback.onRemove(uri, path, deleted);
			}
		}
	}

	/** The entry for key, created when absent. The caller holds the lock. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			// This put can evict the eldest entry, so any setter on a new key may delete another
			// entry's file.
			items.put(key, item);
		}
		return item;
	}

	private void report(String key, CacheItem.CacheState state) {
		CacheServiceApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized boolean hasEntry(String key) {
		return key != null && items.containsKey(key);
	}

	/** A copy of the entry, or an empty item when absent; never null. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).status;
	}

	public void setState(String key, CacheItem.CacheState state) {
		if (key != null && state != null) {
			// The lock covers only the change; the listener is called after the lock is released.
			synchronized (this) {
				entry(key).status = state;
			}
			report(key, state);
		}
	}

	public synchronized void setRetained(String key, boolean retained) {
		if (key != null) {
			entry(key).retained = retained;
		}
	}

	public synchronized void setProgress(String key, int progress) {
		if (key != null) {
			entry(key).progress = progress;
		}
	}

	public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		if (key != null && state != null) {
			synchronized (this) {
				CacheItem item = entry(key);
				item.progress = progress;
				item.status = state;
			}
			report(key, state);
		}
	}

	public synchronized void setFileName(String key, String name) {
		if (key != null) {
			// A null name is stored as an empty name, which isCached and getFilePath treat as no
			// file.
			entry(key).filename = name != null ? name : "";
		}
	}

	/** True when the entry has a file name and is DOWNLOADED, READY or retained. */
	public synchronized boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.filename.length() > 0 && (item.retained
				|| item.status == CacheItem.CacheState.DOWNLOADED || item.status == CacheItem.CacheState.READY);
	}

	/** The cache folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selberia.radioPianoRock/cache/audio").getPath();
	}

	private String pathOf(String name) {
		return getDirectory() + "/" + name;
	}

	/** Directory + "/" + the entry's file name, or "" when it has none. */
	public synchronized String getFilePath(String key) {
		String name = getLocalName(key);
		return name.length() > 0 ? pathOf(name) : "";
	}

	public synchronized String getLocalName(String key) {
		return getItem(key).filename;
	}

	/**
	 * A safe file name from the uri's last path segment and a hash of the uri, keeping the
	 * extension, e.g. "song_1a2b3c4d.mp3". It differs from the names of all other entries.
	 */
	public synchronized String generateFileName(String uri) {
		String path = uri != null ? uri : "";
		path = path.split("[?#]", 2)[0];
		String name = path.substring(path.lastIndexOf('/') + 1);
		String ext = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the name, so ".mp3" has no extension and cleans to
		// "_mp3".
		if (dot > 0) {
			ext = clean(name.substring(dot + 1), 8);
			name = name.substring(0, dot);
		}
		name = clean(name, 40);
		// %08x prints the hashCode as eight hex digits, negative values included, because they
		// print as unsigned bits; a null uri hashes as 0.
		String base = (name.length() > 0 ? name : "audio") + "_" + String.format(Locale.US, "%08x", uri != null ? uri.hashCode() : 0);
		String suffix = ext.length() > 0 ? "." + ext : "";
		String result = base + suffix;
		// A clash with another uri's file, compared ignoring case, adds _1, _2 and so on before
		// the extension; the uri's own entry never counts as a clash.
		for (int n = 1; isNameTaken(result, uri); ++n) {
			result = base + "_" + n + suffix;
		}
		return result;
	}

	private static String clean(String s, int max) {
		s = s.replaceAll("[^A-Za-z0-9_-]", "_");
		return s.length() > max ? s.substring(0, max) : s;
	}

	private boolean isNameTaken(String name, String uri) {
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (!EqualsUtil.areEqual(e.getKey(), uri) && name.equalsIgnoreCase(e.getValue().filename)) {
				return true;
			}
		}
		return false;
	}

	/** Copies of all entries, eldest first. */
	synchronized Map<String, CacheItem> snapshot() {
		// Insertion order is used here, so iterating the copy never reorders anything.
		Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			copy.put(e.getKey(), e.getValue().copy());
		}
		return copy;
	}

	/** Copies into this map the entries of other that are new here or differ from ours. */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		// other's snapshot is taken under other's lock before this lock is taken, so both monitors
		// are never held at once.
		Map<String, CacheItem> theirs = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				// Each put moves the key to the tail and may evict entries here, which deletes
				// their files.
				if (!e.getValue().sameAs(items.get(e.getKey()))) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/** Writes the map as UTF-8 JSON. The stream is not closed. */
	public void writeTo(OutputStream out) throws IOException {
		JSONObject root = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			// The snapshot is taken under the lock, and the stream is written after it is
			// released. Eldest-first output lets readFrom rebuild the same access order by
			// inserting in sequence.
			for (Map.Entry<String, CacheItem> e : snapshot().entrySet()) {
				CacheItem item = e.getValue();
				JSONObject o = new JSONObject();
				o.put("uri", e.getKey());
				o.put("file", item.filename);
				o.put("status", item.status.name());
				o.put("retained", item.retained);
				o.put("progress", item.progress);
				array.put(o);
			}
			root.put("version", 1);
			root.put("items", array);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(root.toString().getBytes("UTF-8"));
		out.flush();
	}

	/** Reads a map written by writeTo; a damaged stream throws IOException. */
	public static AudioCacheMap readFrom(InputStream in, int capacity, RemoveCallback removeCallback) throws IOException {
		String text = Playlist.readText(in);
		AudioCacheMap map = new AudioCacheMap(capacity, removeCallback);
		try {
			// The version field is not checked; a missing items array or uri throws JSONException,
			// which is rethrown as IOException.
			JSONArray array = new JSONObject(text).getJSONArray("items");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = CacheItem.empty();
				item.filename = o.optString("file", "");
				try {
					// An unknown status name becomes NONE instead of failing the whole read.
					item.status = CacheItem.CacheState.valueOf(o.optString("status", "NONE"));
				} catch (IllegalArgumentException e) {
					item.status = CacheItem.CacheState.NONE;
				}
				item.retained = o.optBoolean("retained");
				item.progress = o.optInt("progress");
				// Inserting past capacity evicts the eldest entries already read and deletes their
				// files, as any eviction does.
				map.items.put(o.getString("uri"), item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		map.removeCallback = removeCallback;
		return map;
	}
}
