/*
 * Runnable that opens the track-info dialog for one track with no metadata: title and description
 * come from the track, artist, album, year and Shoutcast text are emptied, and scrolling restarts
 * at the top.
 */
package com.fennorex.aghanimihjdi201;

final class TrackInfoResetter implements Runnable {
    final Audio175001 audio;
    final AudioItem item;

    TrackInfoResetter(final Audio175001 context, final AudioItem track) {
        audio = context;
        item = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio175001.DIALOG_GETTING_INFO);
        audio.hideRefreshProgress();
        audio.refreshList();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio175001.DIALOG_TRACK_INFO);
    }
}
