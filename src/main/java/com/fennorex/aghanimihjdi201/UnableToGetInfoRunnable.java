package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

/**
 * Reports a failed track-info lookup after closing the progress dialog.
 */
final class UnableToGetInfoRunnable implements Runnable {
	
	final Audio175000 audio;
	
	UnableToGetInfoRunnable(Audio175000 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Close progress dialog if any
		audio.removeDialog(Audio175000.DIALOG_PROGRESS);
		// Let the user know!
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
