package com.fennorex.aghanimihjdi201;

/**
 * Make sure the track info is displayed.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio175000 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio175000 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Close progress dialog if any
		audio.removeDialog(Audio175000.DIALOG_PROGRESS);
		audio.hideRefreshProgress();
		audio.refreshPlaylistView();
		
		// Only the title and description are known here. The other fields are blanked so nothing
		// from a previous track remains.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		// Create new one and show it
		audio.showDialog(Audio175000.DIALOG_INFO);
	}
}
