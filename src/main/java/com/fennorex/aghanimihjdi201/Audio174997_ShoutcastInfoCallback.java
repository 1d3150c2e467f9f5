package com.fennorex.aghanimihjdi201;

final class Audio174997_ShoutcastInfoCallback implements ShoutcastInfoTask.PlaylistCallback {

	Audio174997_ShoutcastInfoCallback(Audio174997 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		outer.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onShoutcastError(String html, int code) {
		
		// Only codes -1 and -3 keep the returned HTML in lastBadHtml; any other error code is
		// ignored.
		switch (code) {
		case -1:
			outer.lastBadHtml = html;
			break;

		case -3:
			outer.lastBadHtml = html;
			break;
		}
	}
	
	final Audio174997 outer;
	
	final AudioItem audioItem;
	
}
