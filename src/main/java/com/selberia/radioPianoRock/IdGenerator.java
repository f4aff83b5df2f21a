/*
 * An atomic counter starting at 1 gives each call, from any thread, the next number.
 */
package com.selberia.radioPianoRock;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ for the life of the process. */
final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int next() {
		return NEXT.getAndIncrement();
	}
}
