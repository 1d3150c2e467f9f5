/*
 * Runnable that closes dialog 3 on the Audio174997 screen and shows a long toast saying the track
 * info could not be fetched.
 */
package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

final class Audio174997_TrackInfoErrorRunnable implements Runnable {

	Audio174997_TrackInfoErrorRunnable(Audio174997 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed before the failure toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio174997 audio;
}
