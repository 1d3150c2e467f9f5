/*
 * Receives metadata for one audio item and fills the owner's track-info fields from the item and
 * that metadata, then refreshes the list and shows the track info dialog.
 */
package com.fennorex.aghanimihjdi201;

final class TrackInfoCallback implements MetadataListener {
	final Audio175002 owner;
	final AudioItem item;

	TrackInfoCallback(Audio175002 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(Audio175002.TRACK_INFO_PROGRESS_DIALOG);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so no values from an earlier
		// track remain.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.refreshList();
		owner.showDialog(Audio175002.TRACK_INFO_DIALOG);
	}
}
