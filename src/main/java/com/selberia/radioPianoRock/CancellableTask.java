/*
 * Lets the screen stop a lookup without knowing its concrete type.
 */
package com.selberia.radioPianoRock;

/** A background lookup that the screen can stop; AsyncTask's final cancel(boolean) fits it. */
interface CancellableTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
