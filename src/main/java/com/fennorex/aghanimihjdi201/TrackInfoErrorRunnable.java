package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

/** <p>Runnable that runs on the UI thread and displays the track info unable error.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio174996 audio;

	TrackInfoErrorRunnable(Audio174996 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Dismiss the progress dialog
		audio.removeDialog(Audio174996.GET_TRACK_INFO_DIALOG_ID);
		// Unlike the info runnables, hideProgress is not called here, and no track info field
		// changes.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
		show();
	}
}
