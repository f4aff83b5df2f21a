/*
 * Builds a resource name from the class-name array entry and looks it up at run time, so each
 * screen's title lives in a string resource rather than in code.
 */
package com.selberia.radioPianoRock;

import android.content.Context;

/**
 * Screen titles by their index in R.array.activity_000_classes: the string named
 * "<class>_activity_title", or the app's label when the index or the string is missing.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
			// getIdentifier returns 0 when no string of that name exists, so a missing title falls
			// through to the app label.
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
