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
		// Removes dialog 3 and reports the failure with a long toast. No track-info dialog is
		// shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
