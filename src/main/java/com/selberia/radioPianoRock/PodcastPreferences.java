/*
 * Reads the stored player type by enum name, falling back to STREAM both when nothing is stored
 * and when the stored name matches no PlayerType constant.
 */
package com.selberia.radioPianoRock;

import android.content.Context;

/** The app's player settings, stored in its "PodcastPreferences" preferences. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
