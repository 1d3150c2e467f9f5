package com.fennorex.aghanimihjdi201;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** <p>The playback service. */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
}
