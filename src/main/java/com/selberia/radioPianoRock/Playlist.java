/*
 * Holds a playlist's tracks and a cursor, and moves the cursor in list or shuffle order under the
 * repeat mode. next and previous both go through step, which asks playOrder for the sequence of
 * indexes and may reshuffle it. Builder assembles a playlist from a JSON asset and from parallel
 * string arrays. PlaylistFile saves and loads a playlist as versioned JSON in app-private storage
 * through toJson and fromJson. The Builder and PlaylistFile states are volatile so that another
 * thread can cancel them.
 */
package com.selberia.radioPianoRock;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor (the current index), its play and repeat modes and
 * the shuffle order. Playlists are the same playlist when their ids match (isSameAs).
 */
public class Playlist {

	public enum PlayMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC, MANUAL }

	/** MANUAL for a user's skip, COMPLETION when a track has played to its end. */
	public enum TriggerType { MANUAL, COMPLETION }

	/**
	 * Shared by all playlists and created lazily by init, which playOrder calls before each
	 * shuffle.
	 */
	private static Random random;

	public String id;
	public String name;
	public PlaylistSource source;
	public String audioFolder;
	public String ownerClass;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Shuffle order: the item indexes in the order SHUFFLE plays them. */
	public List<Integer> order;
	public Map<String, String> options;
	public Map<String, String> extras;
	public String header;
	/** The tracks that the playlist itself holds; items adds the expanded ones. */
	public List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * size, getItem and the cursor all index into items. build fills it with tracks followed by
	 * the expanded items.
	 */
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * -1 means no current track. setCurrentIndex ignores an index outside items and leaves the
	 * cursor unchanged.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** The playlist that a PlaylistFile has read. */
	public Playlist(PlaylistFile file, Context context) {
		// Takes over the read playlist's lists and maps by reference, so both playlists share
		// them.
		copy(file.playlist, this);
	}

	/** Sets up the shared random source of the shuffle order. */
	static synchronized void init() {
		if (random == null) {
			random = new Random();
		}
	}

	/** True when the app has tracks to expand the playlist from. */
	static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Radio169666_track_files).length > 0;
	}

	public boolean isSameAs(Playlist other) {
		// Without an id, a playlist matches only itself.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false when no track is current.
		return index != -1 && index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getItem(int index) {
		// Indexes out of range, including -1, give null, so getCurrentItem returns null when no
		// track is current.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves the cursor to the track after the current one, in list or shuffle order. A track that
	 * ended under ONE_TRACK is played again; past the last track the cursor wraps only under
	 * ALL_TRACKS. Returns false, with the cursor left as it was, when there is no next track.
	 */
	public boolean next(TriggerType trigger) {
		if (items.isEmpty()) {
			return false;
		}
		// Under ONE_TRACK, only a completion with a current track repeats; a MANUAL skip still
		// moves on.
		if (trigger == TriggerType.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		return step(1);
	}

	/** Moves the cursor back one track; before the first it wraps only under ALL_TRACKS. */
	public boolean previous() {
		return !items.isEmpty() && step(-1);
	}

	private boolean step(int direction) {
		List<Integer> sequence = playOrder();
		// With no current track, or one missing from the sequence, the cursor goes to the first
		// entry of the sequence in either direction.
		int position = currentIndex == -1 ? -1 : sequence.indexOf(currentIndex);
		if (position == -1) {
			currentIndex = sequence.get(0);
			return true;
		}
		position += direction;
		// Example: three items in list order, cursor 2, next. Position 3 is past the end, so OFF,
		// or ONE_TRACK on a manual skip, returns false, while ALL_TRACKS wraps to index 0.
		if (position < 0 || position >= sequence.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wrapping forward under SHUFFLE drops the old order, so each full pass plays in a new
			// random order; wrapping backward keeps the order.
			if (playMode == PlayMode.SHUFFLE && direction > 0) {
				order = null;
				sequence = playOrder();
			}
			position = direction > 0 ? 0 : sequence.size() - 1;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/** The list order, or under SHUFFLE the shuffle order, made anew when the list changed. */
	private List<Integer> playOrder() {
		List<Integer> sequence = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		if (playMode != PlayMode.SHUFFLE) {
			return sequence;
		}
		// A stored order, such as one restored by fromJson, is reused only while it has one entry
		// per item and holds every index. Adding an item makes the sizes differ and forces a new
		// shuffle.
		if (order == null || order.size() != items.size() || !order.containsAll(sequence)) {
			init();
			Collections.shuffle(sequence, random);
			order = sequence;
		}
		return order;
	}

	private static void copy(Playlist from, Playlist to) {
		to.id = from.id;
		to.name = from.name;
		to.source = from.source;
		to.audioFolder = from.audioFolder;
		to.ownerClass = from.ownerClass;
		to.playMode = from.playMode;
		to.repeatMode = from.repeatMode;
		to.order = from.order;
		to.options = from.options;
		to.extras = from.extras;
		to.header = from.header;
		to.tracks = from.tracks;
		to.items = from.items;
		to.currentIndex = from.currentIndex;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, and fromJson reads such keys back as null
		// through optString.
		json.put("id", id).put("name", name).put("audioFolder", audioFolder).put("ownerClass", ownerClass)
				.put("header", header).put("currentIndex", currentIndex)
				.put("source", source != null ? source.name() : null)
				.put("playMode", playMode.name()).put("repeatMode", repeatMode.name())
				.put("options", options != null ? new JSONObject(options) : null)
				.put("extras", extras != null ? new JSONObject(extras) : null)
				.put("order", order != null ? new JSONArray(order) : null)
				.put("tracks", itemsToJson(tracks)).put("items", itemsToJson(items));
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist p = new Playlist();
		p.id = json.optString("id", null);
		p.name = json.optString("name", null);
		p.audioFolder = json.optString("audioFolder", null);
		p.ownerClass = json.optString("ownerClass", null);
		p.header = json.optString("header", null);
		String source = json.optString("source", null);
		p.source = source != null ? PlaylistSource.valueOf(source) : null;
		// playMode and repeatMode are required. A missing key throws JSONException and an unknown
		// name throws IllegalArgumentException; readFile reports both as a damaged file.
		p.playMode = PlayMode.valueOf(json.getString("playMode"));
		p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		p.options = mapFromJson(json.optJSONObject("options"));
		p.extras = mapFromJson(json.optJSONObject("extras"));
		JSONArray order = json.optJSONArray("order");
		if (order != null) {
			p.order = new ArrayList<Integer>();
			for (int i = 0; i < order.length(); i++) {
				p.order.add(order.getInt(i));
			}
		}
		p.tracks = itemsFromJson(json.optJSONArray("tracks"));
		p.items = itemsFromJson(json.optJSONArray("items"));
		// A saved index that no longer fits the restored items is reset to -1.
		p.currentIndex = p.isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
		return p;
	}

	private static JSONArray itemsToJson(List<AudioItem> list) throws JSONException {
		JSONArray array = new JSONArray();
		// Only uri, title, artist, album, year, description and type are saved, and itemsFromJson
		// reads the same keys back.
		for (AudioItem item : list) {
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("description", item.description)
					.put("type", item.type.name()));
		}
		return array;
	}

	static List<AudioItem> itemsFromJson(JSONArray array) throws JSONException {
		List<AudioItem> list = new ArrayList<AudioItem>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
					o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.year = o.optString("year", null);
			list.add(item);
		}
		return list;
	}

	private static Map<String, String> mapFromJson(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.getString(key));
		}
		return map;
	}

	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream, then decodes the whole buffer as UTF-8, so multibyte
			// characters split across reads stay intact.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// Closed here in every case, so callers pass a freshly opened stream and must not
			// reuse it.
			in.close();
		}
	}

	/**
	 * Makes a playlist, either from the tracks kept under path (loadTracks) or by expanding the
	 * app's track arrays (expand). The manager may cancel an expansion from another thread.
	 */
	public static class Builder {

		public enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.STARTED;

		String id;
		String name;
		String path;
		String audioFolder;
		String ownerClass;
		PlaylistSource source;
		PlayMode playMode = PlayMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		Map<String, String> options;
		Map<String, String> extras;
		String header;
		private List<AudioItem> expanded = new ArrayList<AudioItem>();

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Builder(Context context) {
			// The app label becomes the name and id stays null, so build falls back to path.
			this.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		/**
		 * Adds an item for each entry of the four parallel arrays (a missing title, description
		 * or type is taken as empty, a file). Stops early when cancelled.
		 */
		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state != ExpanderState.CANCELLED) {
				state = ExpanderState.RUNNING;
			}
			// isCancelled is checked before every item, so a cancel from another thread stops the
			// loop at the next entry and keeps the items already added.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				expanded.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
			}
			// A cancelled builder stays CANCELLED rather than becoming FINISHED.
			if (!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		/** Reads the tracks kept as a JSON array in the asset at path; none when it is missing. */
		public Builder loadTracks(Context context) {
			try {
				// Any read or parse failure, including a missing asset, leaves an empty track list
				// instead of failing the build.
				tracks = itemsFromJson(new JSONArray(readText(context.getAssets().open(path))));
			} catch (IOException | JSONException e) {
				tracks = new ArrayList<AudioItem>();
			}
			return this;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/** The playlist; its id is the path when no id was given. */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = id != null ? id : path;
			p.name = name;
			p.source = source;
			p.audioFolder = audioFolder;
			p.ownerClass = ownerClass;
			p.playMode = playMode;
			p.repeatMode = repeatMode;
			p.options = options;
			p.extras = extras;
			p.header = header;
			// tracks is shared with the playlist, while items is a new list holding tracks first
			// and then the expanded items. For example, 2 loaded and 3 expanded give indexes 0-1
			// and 2-4.
			p.tracks = tracks != null ? tracks : new ArrayList<AudioItem>();
			p.items = new ArrayList<AudioItem>(p.tracks);
			p.items.addAll(expanded);
			return p;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was written and the format
	 * version. The manager may mark a read CANCELLED from another thread.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState { STARTED, RUNNING, FINISHED, CANCELLED, UPGRADE_NEEDED }

		static final int FORMAT_VERSION = 1;

		/**
		 * Volatile so that a cancel written by another thread is seen between the steps of a read.
		 */
		volatile PlaylistFileState state = PlaylistFileState.STARTED;

		long timeStampMilliSecs;

		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException and a damaged one IOException; a file of a
		 * newer format leaves state UPGRADE_NEEDED.
		 */
		public void readFile(Context context, String filename) throws IOException {
			moveTo(PlaylistFileState.RUNNING);
			String text = readText(context.openFileInput(filename));
			// A cancel during the read skips parsing and leaves playlist and timeStampMilliSecs as
			// they were.
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// A newer version returns before parsing, so playlist is not set; an older or
				// equal version is parsed as this format.
				if (json.getInt("version") > FORMAT_VERSION) {
					moveTo(PlaylistFileState.UPGRADE_NEEDED);
					return;
				}
				timeStampMilliSecs = json.getLong("timeStampMilliSecs");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (JSONException | IllegalArgumentException e) {
				// The enum valueOf failures from fromJson arrive as IllegalArgumentException and
				// are folded into the same IOException.
				throw new IOException("Damaged playlist file " + filename, e);
			}
			moveTo(PlaylistFileState.FINISHED);
		}

		/** Writes the playlist, stamped with the current time. */
		public void writeFile(Context context, String filename) throws IOException {
			moveTo(PlaylistFileState.RUNNING);
			// The stamp is set before serializing, so the saved time is when writing began.
			timeStampMilliSecs = System.currentTimeMillis();
			String text;
			try {
				text = new JSONObject().put("version", FORMAT_VERSION).put("timeStampMilliSecs", timeStampMilliSecs)
						.put("playlist", playlist.toJson()).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any existing file of this name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// A cancel does not stop a write; moveTo only keeps CANCELLED from being overwritten.
			moveTo(PlaylistFileState.FINISHED);
		}

		/** A cancelled file stays cancelled. */
		private synchronized void moveTo(PlaylistFileState next) {
			if (!isCancelled()) {
				state = next;
			}
		}
	}
}
