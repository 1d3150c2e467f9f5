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
	public final void onInfoRetrieved(ShoutcastInfo info) {
		// The lookup result is passed on together with the item it was requested for.
		audio.queryShoutcastServer(item, info);
	}

	/** Keeps the message for status codes -3 and -1. */
	@Override
	public final void onStatus(final String m, final int s) {
		switch (s) {
		case -3:
		case -1:
			audio.lastBadHtml = m;
			break;
		// Other codes are ignored. lastBadHtml keeps the last -3 or -1 message until overwritten.
		default:
			break;
		}
	}
}
