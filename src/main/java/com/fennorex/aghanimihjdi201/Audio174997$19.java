package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

final class Audio174997$19 implements Runnable {

	Audio174997$19(Audio174997 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed before the failure toast; duration 1 is a long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio174997 outer;
}
