/*
 * Template for screens. onCreate calls the subclass's setContentView hook before looking up
 * R.id.toolbar, so the layout must hold that id whenever isToolbarEnabled is true. The toolbar
 * field links onCreate and onPostCreate: it stays null without a toolbar, and then the colour
 * callback is skipped. onPostCreate resolves the toolbar theme's colours, then queues
 * onDelayedAdLoad on the window. Up is shown and handled only when isParentReachable agrees.
 */
package com.selberia.radioPianoRock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets its
 * toolbar up as the action bar, hands the toolbar theme's colours to onToolbarSwatchReady, shows
 * Up when a parent screen is reachable, and calls onDelayedAdLoad once the window is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Decides whether a screen's parent, from its parent class names, can be reached. */
	public static class ParentResolver {
		/**
		 * True when one of the activity's parent classes, other than itself, is an activity of
		 * this app. The style names the navigation look and does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			// Parent names may be short or full class names; a short "Main" becomes the package
			// name plus ".Main", and a full name stays as it is.
			String prefix = activity.getPackageName() + ".";
			for (String name : activity.getParentClassNamesArray()) {
				String className = name.startsWith(prefix) ? name : prefix + name;
				// The screen itself never counts as its own parent; resolveActivity returns null
				// when no activity of that class is declared.
				if (!className.equals(activity.getClass().getName())
						&& new Intent().setClassName(activity, className).resolveActivity(activity.getPackageManager()) != null) {
					return true;
				}
			}
			return false;
		}
	}

	private Toolbar toolbar;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Lays out the screen. */
	protected abstract void setContentView();

	/** Colours of the toolbar theme, -1 where it has none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, which finds nothing in an empty content view.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// Checks the same condition as onOptionsItemSelected, so Up is handled exactly
				// when it is shown.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// -1 tells onToolbarSwatchReady the theme gave no colour; both stay -1 when the
			// attribute resolves to 0.
			int background = -1;
			int foreground = -1;
			if (themeResId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeResId);
				background = ThemeUtils.getPrimaryColor(themed);
				foreground = ThemeUtils.getColor(themed, android.R.attr.textColorPrimary, -1);
			}
			onToolbarSwatchReady(background, foreground);
		}
		// The posted call runs on a later pass of the main looper; if the screen is finishing by
		// then, it is dropped.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Finishes the options menu; the screen has inflated its own items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
