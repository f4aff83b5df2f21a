/*
 * A plain value object for a track, carried between components as a Parcelable. equals compares
 * every field but hashCode uses only uri, which stays consistent because equal items have equal
 * uris. sameTrack is the looser match: it normalises the uris and ignores case.
 */
package com.selberia.radioPianoRock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file reached by its uri, or an asset under the
 * playlist's audio folder.
 */
public class AudioItem implements Parcelable {

	/** The kinds named in the track types array ("stream", "file", "asset"). */
	public enum TrackType {
		FILE, LIVE_STREAM, ASSET;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static TrackType fromName(String name) {
			// Matching ignores case; anything else, null included, is FILE.
			if ("stream".equalsIgnoreCase(name) || "live_stream".equalsIgnoreCase(name)) {
				return LIVE_STREAM;
			}
			return "asset".equalsIgnoreCase(name) ? ASSET : FILE;
		}
	}

	/**
	 * artist, album and year stay null here; every caller of empty() gets this one instance, so a
	 * change to it is seen by all.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// Ensures a non-null type after construction, which writeToParcel relies on when it calls
		// type.name().
		this.type = type != null ? type : TrackType.FILE;
	}

	/** The shared item that stands for "no item"; compared by identity. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Trimmed, without trailing slashes: "http://a/b/ " gives "http://a/b". */
	public static String normalizeUri(String uri) {
		String s = uri == null ? "" : uri.trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** True when both items are there and point at the same uri, case aside. */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/** A web address that a listener can open. */
	public boolean hasLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file on a web server, which the audio cache can download. */
	public boolean isDownloadable() {
		// Assets are never downloadable, even with an http prefix.
		return hasLink() && type != TrackType.ASSET;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
				&& EqualsUtil.areEqual(artist, other.artist) && EqualsUtil.areEqual(album, other.album)
				&& EqualsUtil.areEqual(year, other.year) && EqualsUtil.areEqual(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Only uri is hashed; items that differ in other fields share a bucket, and equals tells
		// them apart.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads follow writeToParcel's order: uri, title, then the rest; description is passed
			// as null and set a few lines below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.FILE);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a TrackType.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
