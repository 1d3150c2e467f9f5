/*
 * Robolectric tests for the launcher and About screens. The launcher's list holds one row per
 * dashboard_titles entry, with About last. Tapping that row starts AndromoAboutActivity. The About
 * screen shows the version, its title and the developer, and finishes on Up.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherListsTheScreensAndOpensTheOneTapped() {
		MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		String[] titles = launcher.getResources().getStringArray(R.array.dashboard_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		// About must be the last title. With five titles, for example, it sits at position 4.
		int about = titles.length - 1;
		assertEquals("About", list.getAdapter().getItem(about));

		// The view argument is null; the position and the row id are both passed as the index.
		list.performItemClick(null, about, about);
		// getNextStartedActivity returns the intent the click started; no About activity is
		// actually launched.
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersionAndUpFinishesIt() {
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("About Aghanimihjdi 201", about.getSupportActionBar().getTitle().toString());
		assertTrue(((TextView) about.findViewById(R.id.app_developer)).getText().toString().contains("Example Developers"));

		// Clicking android.R.id.home stands for the Up button. isFinishing is true only if the
		// activity called finish() in response.
		Shadows.shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
