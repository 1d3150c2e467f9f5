/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView before looking
 * up the toolbar, installs the toolbar as the support action bar, and shows the Up arrow when
 * isParentReachable says so. Subclasses change this through the boolean hooks, whose defaults keep
 * the toolbar on and Up off. Pressing Up starts the first listed parent class that resolves and is
 * not this screen, clears the screens above it, and finishes this one.
 */
package com.fennorex.aghanimihjdi201;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** <p>The base of the app's screens: sets the screen's layout, sets its toolbar up as the action
 *  bar and navigates Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before findViewById, because the toolbar is looked up in the layout it
		// sets.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			// If the layout has no R.id.toolbar, toolbar stays null and no support action bar is
			// set, so getSupportActionBar below may return null.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The class names of the screens that Up leads to, the first one that exists being taken. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** Called with the colours of a toolbar swatch; -1 means none. */
	protected void onToolbarSwatchReady(int titleBackgroundColor, int titleTextColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		// Returns true if either the framework default or the caller's handled flag says the menu
		// should show.
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only when isParentReachable is true; otherwise the item goes to the
		// framework.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String parent = ParentChecker.findParent(this, getParentClassNamesArray());
			// CLEAR_TOP brings back an existing instance of the parent in the task and removes the
			// screens above it.
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen has a parent in this app to navigate Up to. */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String style) {
			// True only for an AndromoActivity whose parent list yields a resolvable class other
			// than itself.
			return activity instanceof AndromoActivity
					&& findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
		}

		static String findParent(Activity activity, String[] classNames) {
			for (String name : classNames) {
				Intent intent = new Intent().setClassName(activity, name);
				// A name equal to this screen's own class is skipped, so Up never leads back to
				// itself, and a name the package manager cannot resolve is skipped too.
				if (!name.equals(activity.getClass().getName())
						&& intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
					return name;
				}
			}
			// Null when the array is empty or no name qualifies.
			return null;
		}
	}
}
