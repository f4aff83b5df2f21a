/*
 * Exactly one of the two callbacks is used per result, and onError stands in for onTrackInfo when
 * reading failed.
 */
package com.selberia.radioPianoRock;

/** Receives the tags read by a TrackInfoFetchTask or an AssetInfoTask; missing tags are "". */
interface TrackInfoListener {
	void onTrackInfo(String title, String artist, String album, String year);

	void onError();
}
