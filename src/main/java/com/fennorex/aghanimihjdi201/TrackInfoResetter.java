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
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
