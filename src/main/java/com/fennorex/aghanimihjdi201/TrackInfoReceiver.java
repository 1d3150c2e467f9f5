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
    public final void onMetadataReceived(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blank.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The shoutcast text is always cleared for a track.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
