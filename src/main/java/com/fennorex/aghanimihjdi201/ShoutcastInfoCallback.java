package com.fennorex.aghanimihjdi201;

/** <p>Our <code>PlaylistCallback</code> implementation for retrieving shoutcast info.
 */
final class ShoutcastInfoCallback implements ShoutcastInfoTask.PlaylistCallback {

	final Audio174996 audio;
	final AudioItem item;

	ShoutcastInfoCallback(Audio174996 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onShoutcastError(String url, int code) {
		// Only these two codes remember the stream URL
		switch (code) {
		// Any other code leaves lastHtml unchanged. No error is shown to the user from here.
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
			audio.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
