/*
 * Formats milliseconds as m:ss by truncating, so 61999 ms prints 1:01, and minutes past 59 do not
 * wrap: 3600000 ms prints 60:00.
 */
package com.fennorex.aghanimihjdi201;

import java.util.Locale;

/** <p>Formats a playback time as the player shows it: minutes and seconds, m:ss. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
