/*
 * Runnable that closes the track-info progress dialog, refreshes the list and opens the track-info
 * dialog for one AudioItem.
 */
package com.fennorex.aghanimihjdi201;

final class ShowTrackDialogTask implements Runnable {
	final Audio175002 owner;
	final AudioItem item;

	ShowTrackDialogTask(Audio175002 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio175002.TRACK_INFO_PROGRESS_DIALOG);
		owner.hideRefreshProgress();
		owner.refreshList();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are blanked before showDialog, so values from an
		// earlier track are not carried over.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio175002.TRACK_INFO_DIALOG);
	}
}
