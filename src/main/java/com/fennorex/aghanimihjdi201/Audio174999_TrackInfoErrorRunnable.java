/*
 * Runnable that ends a failed track-info fetch on the Audio174999 screen by removing the
 * getting-track-info dialog and showing a long toast with the unable_to_get_track_info message.
 */
package com.fennorex.aghanimihjdi201;

import android.widget.Toast;

    final class Audio174999_TrackInfoErrorRunnable implements Runnable {

    	Audio174999_TrackInfoErrorRunnable(Audio174999 audio) {
    		this.audio = audio;
    	}

    	@Override
    	public final void run()
        {
          // The getting-track-info dialog is closed first.
          audio.removeDialog(Audio174999.DIALOG_GETTING_TRACK_INFO);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    	
    	final Audio174999 audio;

      }
