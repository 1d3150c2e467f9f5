/*
 * Receives the result of a ShoutcastInfoTask lookup for one AudioItem and passes it to the owning
 * Audio175002.
 */
package com.fennorex.aghanimihjdi201;

final class AudioResultListener implements ShoutcastInfoTask.PlaylistCallback {
	final Audio175002 owner;
	final AudioItem item;

	AudioResultListener(Audio175002 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		// The stored item is passed along so the owner knows which track the result belongs to.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onShoutcastError(String url, int errorCode) {
		// Only ERROR_NO_STATUS_PAGE and ERROR_NOT_STATUS_PAGE record the URL; other codes are ignored.
		switch (errorCode) {
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		}
	}
}
