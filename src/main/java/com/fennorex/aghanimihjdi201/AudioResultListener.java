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
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onShoutcastError(String path, int playlistType) {
		// Only types -3 and -1 record the path. Every other type is ignored.
		switch (playlistType) {
		case -3:
		case -1:
			owner.lastBadHtml = path;
			break;
		}
	}
}
