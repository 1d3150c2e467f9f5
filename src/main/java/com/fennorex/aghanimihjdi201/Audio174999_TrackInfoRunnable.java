package com.fennorex.aghanimihjdi201;

    /**
     * Shows track info with only the item's title and description, blanking all other fields so
     * stale values never appear.
     */
    final class Audio174999_TrackInfoRunnable implements Runnable {

    	Audio174999_TrackInfoRunnable(Audio174999 audio, AudioItem item) {
    		outer = audio;
    		audioItem = item;
    	}

    	@Override
    	public final void run()
        {
          outer.removeDialog(Audio174999.DIALOG_GETTING_TRACK_INFO);
          outer.hideRefreshProgress();
          outer.updateTrackList();
          outer.trackInfoTitle = audioItem.title;
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = audioItem.description;
          outer.trackInfoScrollY = 0;
          outer.showingTrackInfo = true;
          this.outer.showDialog(Audio174999.DIALOG_TRACK_INFO);
        }

    	
    	final Audio174999 outer;
    	final AudioItem audioItem;

      }
