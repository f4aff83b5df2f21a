/*
 * Groups loading, expanding and saving each into start, success, cancel and error states, beside
 * UNKNOWN, FRESH, STALE and NOT_FOUND for the playlist itself.
 */
package com.selberia.radioPianoRock;

/**
 * Where Radio169666_PlaylistManager stands with the shared playlist; persisted by name in its
 * preferences.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
