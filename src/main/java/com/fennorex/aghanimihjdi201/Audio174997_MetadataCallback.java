package com.fennorex.aghanimihjdi201;

final class Audio174997_MetadataCallback implements MetadataListener {

	Audio174997_MetadataCallback(Audio174997 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {

		outer.removeDialog(3);
		outer.hideProgressIndicator();
		
		outer.trackInfoTitle = audioItem.title;
		// A null metadata result still opens the info dialog, with artist, album and year set to
		// empty strings rather than null.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();

		outer.showDialog(2);
	}

	final Audio174997 outer;

	final AudioItem audioItem;
	
}
