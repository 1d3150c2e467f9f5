/*
 * Runnable that closes the track-info progress dialog and reports the failure with a long toast.
 */
package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio175002 owner;

	TrackInfoErrorTask(Audio175002 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Reports the failure. No track-info dialog is
		// shown.
		owner.removeDialog(Audio175002.TRACK_INFO_PROGRESS_DIALOG);
		// The owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
