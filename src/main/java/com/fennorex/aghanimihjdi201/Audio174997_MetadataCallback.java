/*
 * When metadata arrives, this callback closes dialog 3 and hides the progress indicator on the
 * Audio174997 screen. It fills the screen's track-info fields from the item and the metadata, then
 * opens dialog 2.
 */
package com.fennorex.aghanimihjdi201;

final class Audio174997_MetadataCallback implements MetadataListener {

	Audio174997_MetadataCallback(Audio174997 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {

		audio.removeDialog(3);
		audio.hideProgressIndicator();
		
		audio.trackInfoTitle = audioItem.title;
		// A null metadata result still opens the info dialog, with artist, album and year set to
		// empty strings rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The Shoutcast text and scroll position are reset so the dialog does not show the
		// previous track's values.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();

		audio.showDialog(2);
	}

	final Audio174997 audio;

	final AudioItem audioItem;
	
}
