package com.fennorex.aghanimihjdi201;

/**
 * Receives the metadata loaded for a track and hands it to the activity.
 */
final class TrackLoadCallback implements ShoutcastInfoTask.PlaylistCallback {
    /**
     * The activity and the track this metadata request was made for.
     */
    final Audio175001 outer;
    final AudioItem item;

    TrackLoadCallback(final Audio175001 context, final AudioItem track) {
        outer = context;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onShoutcastError(final String stringId, final int errorCode) {
        // Only these two codes keep stringId as lastBadHtml; any other error is dropped without
        // telling the activity.
        switch (errorCode) {
            // keep the text reported with these error codes
            case -3:
            case -1:
                outer.lastBadHtml = stringId;
                break;
            default:
                break;
        }
    }
}
