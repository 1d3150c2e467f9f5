/*
 * Runnable for the Audio174997 screen that closes dialog 3, hides the progress indicator,
 * refreshes the playlist view and opens dialog 2 with only the item's title and description.
 */
package com.fennorex.aghanimihjdi201;

/**
 * Fallback that shows the item's title and description with all metadata fields blanked, so dialog
 * 2 never shows values left over from an earlier track.
 */
final class Audio174997_TrackInfoRunnable implements Runnable {

	Audio174997_TrackInfoRunnable(Audio174997 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.refreshPlaylistView();
		
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// The scroll is reset to 0 so the dialog opens at its top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	
	}

	final Audio174997 audio;
	
	final AudioItem audioItem;
}
