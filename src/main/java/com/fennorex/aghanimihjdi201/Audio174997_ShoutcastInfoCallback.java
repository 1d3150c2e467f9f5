/*
 * Relays a Shoutcast status lookup for one item to the Audio174997 screen. Success goes to
 * showTrackInfo with the info and the same item; a page that is missing or not a status page
 * records the stream URL in lastBadHtml.
 */
package com.fennorex.aghanimihjdi201;

final class Audio174997_ShoutcastInfoCallback implements ShoutcastInfoTask.PlaylistCallback {

	Audio174997_ShoutcastInfoCallback(Audio174997 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onShoutcastError(String url, int code) {
		
		// Only these two codes keep the stream URL in lastBadHtml; any other error code is
		// ignored.
		switch (code) {
		case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml = url;
			break;

		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
			audio.lastBadHtml = url;
			break;
		}
	}
	
	final Audio174997 audio;
	
	final AudioItem audioItem;
	
}
