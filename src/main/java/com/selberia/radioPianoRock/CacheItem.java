/*
 * Holds one cache entry as four public fields. copy takes a snapshot and sameAs compares all four
 * fields, so a caller can tell whether anything changed before saving or broadcasting.
 */
package com.selberia.radioPianoRock;

/**
 * The cache record of one uri: its local file name, its state, whether the downloaded file is
 * kept, and the saved playback progress.
 */
public class CacheItem {

	/** States of a cached item, saved and broadcast by their names. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** File name inside the cache directory, "" when there is none. */
	public String filename = "";
	public CacheState status = CacheState.NONE;
	public boolean retained;
	public int progress;

	/** A fresh item with no file and state NONE. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field, so later changes to this item do not show in the copy.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.filename = filename;
		item.status = status;
		item.retained = retained;
		item.progress = progress;
		return item;
	}

	boolean sameAs(CacheItem other) {
		// filename goes through areEqual because the public field may have been set to null.
		return other != null && EqualsUtil.areEqual(filename, other.filename) && status == other.status
				&& retained == other.retained && progress == other.progress;
	}
}
