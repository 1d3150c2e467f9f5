package com.fennorex.aghanimihjdi201;

    /**
     * Shows track info with only the item's title and description, blanking all other fields so
     * stale values never appear.
     */
    final class Audio174999$18 implements Runnable {

    	Audio174999$18(Audio174999 audio, AudioItem item) {
    		outer = audio;
    		audioItem = item;
    	}

    	@Override
    	public final void run()
        {
          outer.removeDialog(3);
          Audio174999.access$5000(outer);
          Audio174999.access$5200(outer);
          outer.trackInfoTitle = audioItem.title;
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = audioItem.description;
          Audio174999.access$4800(outer);
          outer.showingTrackInfo = true;
          this.outer.showDialog(2);
        }

    	
    	final Audio174999 outer;
    	final AudioItem audioItem;

      }
