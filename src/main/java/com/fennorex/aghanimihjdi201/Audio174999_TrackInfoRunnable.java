/*
 * Runnable for the Audio174999 screen. It dismisses the getting-track-info dialog and the refresh
 * progress, updates the track list, and opens DIALOG_TRACK_INFO filled with just the item's title
 * and description.
 */
package com.fennorex.aghanimihjdi201;

    /**
     * Shows track info with only the item's title and description, blanking all other fields so
     * stale values never appear.
     */
    final class Audio174999_TrackInfoRunnable implements Runnable {

    	Audio174999_TrackInfoRunnable(Audio174999 audio, AudioItem item) {
    		this.audio = audio;
    		audioItem = item;
    	}

    	@Override
    	public final void run()
        {
          audio.removeDialog(Audio174999.DIALOG_GETTING_TRACK_INFO);
          audio.hideRefreshProgress();
          audio.updateTrackList();
          audio.trackInfoTitle = audioItem.title;
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = audioItem.description;
          // trackInfoScrollY is reset to 0 so the dialog opens at the top rather than where an
          // earlier one was scrolled.
          audio.trackInfoScrollY = 0;
          audio.showingTrackInfo = true;
          this.audio.showDialog(Audio174999.DIALOG_TRACK_INFO);
        }

    	
    	final Audio174999 audio;
    	final AudioItem audioItem;

      }
