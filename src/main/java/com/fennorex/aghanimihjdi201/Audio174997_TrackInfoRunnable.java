package com.fennorex.aghanimihjdi201;

/**
 * Fallback that shows the item's title and description with all metadata fields blanked, so dialog
 * 2 never shows values left over from an earlier track.
 */
final class Audio174997_TrackInfoRunnable implements Runnable {

	Audio174997_TrackInfoRunnable(Audio174997 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.hideProgressIndicator();
		outer.refreshPlaylistView();
		
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	
	}

	final Audio174997 outer;
	
	final AudioItem audioItem;
}
