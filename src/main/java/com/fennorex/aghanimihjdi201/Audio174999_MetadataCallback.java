package com.fennorex.aghanimihjdi201;

    /**
     * Builds the track-info dialog from fetched metadata, and closes the getting-track-info dialog first.
     */
    final class Audio174999_MetadataCallback implements MetadataListener {

    	Audio174999_MetadataCallback(Audio174999 audio, AudioItem item) {
    		outer = audio;
    		audioItem = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata)
        {
          outer.removeDialog(Audio174999.DIALOG_GETTING_TRACK_INFO);
          outer.hideRefreshProgress();
          outer.trackInfoTitle = audioItem.title;
          // A null metadata result still shows the track-info dialog, with artist, album and year
          // blank instead of null.
          if (metadata != null)
          {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
          }
          else
          {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
          }
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = audioItem.description;
          outer.trackInfoScrollY = 0;
          outer.showingTrackInfo = true;
          outer.updateTrackList();
          outer.showDialog(Audio174999.DIALOG_TRACK_INFO);
        }
    	
    	final Audio174999 outer;
    	final AudioItem audioItem;

      }
