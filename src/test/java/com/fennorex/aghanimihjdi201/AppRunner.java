/*
 * A JUnit test used as a launcher. start brings up Host and StubServer, opens the dashboard and,
 * if a screen is named, one more activity. show renders any activity's window to printed text and
 * a PNG, and printTexts walks the view tree for it.
 */
package com.fennorex.aghanimihjdi201;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command's host: Robolectric stands in for the device, with Host for its services and
 * media and the stand-in server for the outside servers. It starts the launcher, prints
 * the texts the screen shows and writes a PNG of it under target/; given -Dscreen=NAME, it taps that
 * screen's entry on the launcher and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void start() throws Exception {
		// Built before any activity so that the bind to AudioService is connected and the media
		// are described when the dashboard starts.
		Host host = new Host(AudioService.class);
		StubServer.start();
		Activity activity = Robolectric.setupActivity(MainDashboardActivity.class);
		show(activity);
		String screen = System.getProperty("screen", "");
		if (screen.isEmpty()) {
			return;
		}
		String[] classes = activity.getResources().getStringArray(R.array.dashboard_classes);
		// dashboard_classes holds fully qualified class names, so the package prefix is added; the
		// matching index is the list row to click.
		int position = Arrays.asList(classes).indexOf(activity.getPackageName() + "." + screen);
		if (position < 0) {
			throw new IllegalArgumentException("No screen " + screen + " on the launcher");
		}
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// getChildAt takes a child index, which equals the list position only while the list
		// begins at its first row.
		list.performItemClick(list.getChildAt(position), position, position);
		// Robolectric records the started activity rather than launching it, so the intent is
		// taken here and the activity is built by hand, with setup() driving its lifecycle.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity opened = Robolectric.buildActivity(next, intent).setup().get();
		host.run();
		show(opened);
	}

	private static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// Nothing lays out the window in a test, so it is measured and laid out at a fixed 480 by
		// 800 to match the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-> " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// An invisible or gone view skips its whole subtree, so hidden texts are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
