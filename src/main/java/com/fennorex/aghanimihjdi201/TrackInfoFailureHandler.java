package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

/**
 * Closes the getting-info dialog and shows a toast saying the track info could not be fetched.
 */
final class TrackInfoFailureHandler implements Runnable {
    final Audio175001 outer;

    TrackInfoFailureHandler(Audio175001 context) {
        outer = context;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio175001.DIALOG_GETTING_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
