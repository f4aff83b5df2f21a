/*
 * TextView that always reports focus and ignores focus-loss events, so behaviour that runs only
 * while focused, such as marquee scrolling, keeps going.
 */
package com.selberia.radioPianoRock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Always true, so the view behaves as focused whether or not it actually holds focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only gaining focus reaches TextView; losing it is dropped so focus-driven behaviour does
		// not stop.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus loss is ignored the same way, so switching windows does not stop scrolling.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
