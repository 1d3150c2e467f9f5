package com.fennorex.aghanimihjdi201;

/**
 * Closes the getting-info dialog, fills the activity's track fields from the metadata and shows
 * the track-info dialog.
 */
final class TrackInfoReceiver implements MetadataListener {
    final Audio175001 outer;
    final AudioItem item;

    TrackInfoReceiver(Audio175001 context, AudioItem track) {
        outer = context;
        item = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(Audio175001.DIALOG_GETTING_INFO);
        outer.hideRefreshProgress();
        outer.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blank.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is always cleared for a track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.refreshList();
        outer.showDialog(Audio175001.DIALOG_TRACK_INFO);
    }
}
