/*
 * Carries an info lookup's result back to Audio175000. A success shows the info for the item this
 * callback was built with. Two error codes store the failing URL in the shared field
 * audio.lastBadHtml.
 */
package com.fennorex.aghanimihjdi201;

/**
 * Receives the results of a Shoutcast info lookup for an audio item.
 */
final class StreamInfoCallback implements ShoutcastInfoTask.PlaylistCallback {
	final Audio175000 audio;
	final AudioItem item;
	
	StreamInfoCallback(Audio175000 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// The lookup result is passed on together with the item it was requested for.
		audio.showTrackInfo(item, info);
	}

	/** Remembers the stream URL on ERROR_NO_STATUS_PAGE and ERROR_NOT_STATUS_PAGE, so that server is not asked again. */
	@Override
	public final void onShoutcastError(final String url, final int code) {
		switch (code) {
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml = url;
			break;
		// Other codes are ignored. lastBadHtml keeps that URL until overwritten.
		default:
			break;
		}
	}
}
