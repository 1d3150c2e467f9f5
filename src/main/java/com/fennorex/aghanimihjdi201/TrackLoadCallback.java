package com.fennorex.aghanimihjdi201;

/**
 * Receives the metadata loaded for a track and hands it to the activity.
 */
final class TrackLoadCallback implements ShoutcastInfoTask.PlaylistCallback {
    /**
     * The activity and the track this metadata request was made for.
     */
    final Audio175001 audio;
    final AudioItem item;

    TrackLoadCallback(final Audio175001 context, final AudioItem track) {
        audio = context;
        item = track;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onShoutcastError(final String url, final int errorCode) {
        // Only these two codes keep url as lastBadHtml; any other error is dropped without
        // telling the activity.
        switch (errorCode) {
            case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
