/*
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad. The screen's ad
 * container is hidden, so the list keeps the room.
 */
package com.selberia.radioPianoRock;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
	private AdLoader() {
	}

	static void load(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	static void reset() {
	}
}
