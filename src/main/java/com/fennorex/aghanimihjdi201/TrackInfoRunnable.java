package com.fennorex.aghanimihjdi201;

/** <p>Runnable that runs on the UI thread and displays the track info dialog.
 */
final class TrackInfoRunnable implements Runnable {

	final Audio174996 audio;
	final AudioItem item;

	TrackInfoRunnable(Audio174996 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same steps as MetadataCallback without metadata. Only title and description come from the
	 * item, and all other fields are cleared.
	 */
	@Override
	public void run() {
		// Dismiss the progress dialog and show the info dialog
		audio.removeDialog(Audio174996.GET_TRACK_INFO_DIALOG_ID);
		audio.hideProgress();
		audio.refreshTrackList();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio174996.SHOW_TRACK_INFO_DIALOG_ID);
	}
}
