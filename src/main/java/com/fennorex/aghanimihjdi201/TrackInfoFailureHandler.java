package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

/**
 * Closes the getting-info dialog and shows a toast saying the track info could not be fetched.
 */
final class TrackInfoFailureHandler implements Runnable {
    final Audio175001 audio;

    TrackInfoFailureHandler(Audio175001 context) {
        audio = context;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio175001.DIALOG_GETTING_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
