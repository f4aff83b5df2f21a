/*
 * Abstract content provider base that holds only a per-thread batch flag.
 */
package com.selberia.radioPianoRock;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
}
