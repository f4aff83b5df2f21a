/*
 * Compares two references so that two nulls are equal, and null and non-null are not.
 */
package com.selberia.radioPianoRock;

/** Null-safe equality for fields that may be null. */
final class EqualsUtil {
	private EqualsUtil() {
	}

	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
