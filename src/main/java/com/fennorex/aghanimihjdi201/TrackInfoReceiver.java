package com.fennorex.aghanimihjdi201;

/**
 * Closes dialog 3, fills the activity's track fields from the metadata and shows dialog 2.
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
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }
}
