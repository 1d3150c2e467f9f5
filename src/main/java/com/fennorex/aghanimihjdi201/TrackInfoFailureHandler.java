package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
final class TrackInfoFailureHandler implements Runnable {
    final Audio175001 outer;

    TrackInfoFailureHandler(Audio175001 context) {
        outer = context;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
