package com.fennorex.aghanimihjdi201;

final class AudioResultListener implements ShoutcastLookup.PlaylistCallback {
	final Audio175002 owner;
	final AudioItem item;

	AudioResultListener(Audio175002 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.onTrackInfoRetrieved(item, result);
	}
	
	@Override
	public final void onPathResult(String path, int playlistType) {
		// Only types -3 and -1 record the path. Every other type is ignored.
		switch (playlistType) {
		case -3:
		case -1:
			owner.lastBadHtml = path;
			break;
		}
	}
}
