/*
 * Keeps a self-reposting tick on a main-looper Handler: each run calls the runnable and schedules
 * the next tick in 500 ms, until stop removes the pending post.
 */
package com.fennorex.aghanimihjdi201;

import android.os.Handler;
import android.os.Looper;

/** <p>Runs a runnable on the main thread every half second while started; the screens flip
 *  the current time's visibility with it while playback is paused.
 */
public class Blinker {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public Blinker(final Runnable runnable) {
		tick = new Runnable() {
			public void run() {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts blinking; starting again while started begins a new interval. */
	public void start() {
		// Removing first keeps at most one tick pending, so repeated start calls do not speed up
		// the blinking.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
