/*
 * Acts as the MetadataListener for one track: onMetadata writes every trackInfo field of the
 * activity before calling showDialog, so all of them are set by the time the dialog is requested.
 */
package com.fennorex.aghanimihjdi201;

/**
 * Closes the getting-info dialog, fills the activity's track fields from the metadata and shows
 * the track-info dialog.
 */
final class TrackInfoReceiver implements MetadataListener {
    final Audio175001 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio175001 context, AudioItem track) {
        audio = context;
        item = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(Audio175001.DIALOG_GETTING_INFO);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        // A null metadata still opens the dialog, with artist, album and year blanked rather than
        // left over from a previously shown track.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.refreshList();
        audio.showDialog(Audio175001.DIALOG_TRACK_INFO);
    }
}
