package com.fennorex.aghanimihjdi201;

final class TrackInfoResetter implements Runnable {
    final Audio175001 outer;
    final AudioItem item;

    TrackInfoResetter(final Audio175001 context, final AudioItem track) {
        outer = context;
        item = track;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoReceiver, this clears and refreshes before the fields are set, and only
        // title and description are shown.
        outer.removeDialog(Audio175001.DIALOG_GETTING_INFO);
        outer.hideRefreshProgress();
        outer.refreshList();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio175001.DIALOG_TRACK_INFO);
    }
}
