/*
 * Resolves resource ids and colours from a context's current theme. getThemedContext wraps a
 * context so that later lookups through it use another theme, e.g. the toolbar's.
 */
package com.selberia.radioPianoRock;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads theme attributes: the toolbar theme and its colours. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that attr names in the context's theme, or 0. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed to the final value; a value
		// that is no resource, such as an inline colour, leaves resourceId at 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** colorPrimary of the theme, or -1 where it has none. */
	static int getPrimaryColor(Context context) {
		return getColor(context, R.attr.colorPrimary, -1);
	}

	/** colorAccent of the theme, or fallback where it has none. */
	static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, R.attr.colorAccent, fallback);
	}

	static int getColor(Context context, int attr, int fallback) {
		// The attribute is read from the context's theme into a one-entry array, hence index 0;
		// the finally block recycles the array even when getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
