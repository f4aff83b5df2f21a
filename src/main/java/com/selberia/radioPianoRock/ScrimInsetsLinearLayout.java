/*
 * LinearLayout that paints the insetForeground drawable over the inset strips from
 * fitSystemWindows, using the same styleable attributes as ScrimInsetsFrameLayout. Drawing starts
 * only after insets arrive and a scrim is present. The strips are drawn on top of the children and
 * offset by the scroll position.
 */
package com.selberia.radioPianoRock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	/**
	 * Null until fitSystemWindows delivers insets, so nothing is painted before the first call.
	 */
	private Rect insets;

	private Drawable scrim;

	/**
	 * Reused for each strip so the draw pass makes no new objects.
	 */
	private Rect tempBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Uses the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute works
		// on this layout.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Stays off until fitSystemWindows finds a scrim to paint.
		setWillNotDraw(true);
	}

	/**
	 * Full-width top and bottom strips, then side strips limited to the height between them, so
	 * corners are covered once. With height 1920, top 63 and bottom 126, the sides run from y 63
	 * to 1794.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Offsets by scroll so the strips stay at the visible edges.
			canvas.translate(getScrollX(), getScrollY());
			tempBounds.set(0, 0, width, insets.top);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			tempBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copies the insets and consumes them by returning true, then asks for a redraw on the
		// next frame.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// The drawable can invalidate this view only while it is attached.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the drawable's reference to this view on detach.
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {

	}

}
