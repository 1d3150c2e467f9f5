/*
 * Listener for the Audio174999 screen. It copies the item's title and description and the
 * metadata's artist, album and year into the screen's trackInfo fields, marks track info as
 * showing, updates the track list, and then shows DIALOG_TRACK_INFO.
 */
package com.fennorex.aghanimihjdi201;

    /**
     * Builds the track-info dialog from fetched metadata, and closes the getting-track-info dialog first.
     */
    final class Audio174999_MetadataCallback implements MetadataListener {

    	Audio174999_MetadataCallback(Audio174999 audio, AudioItem item) {
    		this.audio = audio;
    		audioItem = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata)
        {
          audio.removeDialog(Audio174999.DIALOG_GETTING_TRACK_INFO);
          audio.hideRefreshProgress();
          audio.trackInfoTitle = audioItem.title;
          // A null metadata result still shows the track-info dialog, with artist, album and year
          // blank instead of null.
          if (metadata != null)
          {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
          }
          else
          {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
          }
          // The Shoutcast line is cleared and the scroll reset to 0, because this path has no
          // stream info and the dialog should open at its top rather than where an earlier one was
          // left.
          audio.trackInfoShoutcast = "";
          audio.trackInfoDescription = audioItem.description;
          audio.trackInfoScrollY = 0;
          audio.showingTrackInfo = true;
          audio.updateTrackList();
          audio.showDialog(Audio174999.DIALOG_TRACK_INFO);
        }
    	
    	final Audio174999 audio;
    	final AudioItem audioItem;

      }
