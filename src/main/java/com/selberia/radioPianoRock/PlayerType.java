/*
 * A one-constant enum; STREAM is the only playback mode defined.
 */
package com.selberia.radioPianoRock;

/** How the app plays remote audio; kept in the podcast preferences. */
public enum PlayerType {
	STREAM
}
