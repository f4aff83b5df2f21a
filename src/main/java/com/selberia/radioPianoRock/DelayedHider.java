/*
 * Posts runnable on the main looper so that action repeats every 500 ms. running must be true
 * before the first post for the repeats to happen, and clearing it stops them after the next run.
 */
package com.selberia.radioPianoRock;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating blinker on the main thread: once posted, runnable runs the action every delayMillis
 * and reposts itself while running is set.
 */
final class DelayedHider {
	final Handler handler = new Handler(Looper.getMainLooper());

	final long delayMillis = 500L;

	boolean running;

	final Runnable runnable;

	DelayedHider(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running) {
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
