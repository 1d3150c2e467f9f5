/*
 * Static-only class whose private constructor prevents instances; playback choices are read
 * through its static methods.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;

/** <p>The user's choices for playing remote tracks. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** Remote tracks are always streamed: there is no other player type to choose. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
