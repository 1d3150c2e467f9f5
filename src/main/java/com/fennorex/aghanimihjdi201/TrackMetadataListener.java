/*
 * Handles the metadata result for one audio item by copying its title, description and any artist,
 * album and year into the Audio175000 track fields, then showing the info dialog.
 */
package com.fennorex.aghanimihjdi201;

final class TrackMetadataListener implements MetadataListener {
	final Audio175000 audio;
	final AudioItem item;
	
	TrackMetadataListener(Audio175000 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata datum) {
		// Close previous dialog if any
		audio.removeDialog(Audio175000.DIALOG_PROGRESS);
		audio.hideRefreshProgress();

		audio.trackTitle = item.title;
		if (datum != null) {
			audio.trackArtist = datum.artist;
			audio.trackAlbum = datum.album;
			audio.trackYear = datum.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		// Each newly shown track starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(Audio175000.DIALOG_INFO);
	}
}
