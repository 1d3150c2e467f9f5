package com.fennorex.aghanimihjdi201;

/** <p>Our <code>MetadataListener</code> implementation for retrieving metadata info.
 */
final class MetadataCallback implements MetadataListener {

	final Audio174996 audio;
	final AudioItem item;

	MetadataCallback(Audio174996 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		// Dismiss the progress dialog and show the info dialog
		audio.removeDialog(Audio174996.GET_TRACK_INFO_DIALOG_ID);
		audio.hideProgress();
		audio.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year to empty strings, so no previous track's
		// values carry over.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views are updated only after every field is set, so the info dialog opens with this item's
		// data.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.refreshTrackList();
		audio.showDialog(Audio174996.SHOW_TRACK_INFO_DIALOG_ID);
	}
}
