package com.fennorex.aghanimihjdi201;

    /**
     * Builds the track-info dialog from fetched metadata, and closes dialog 3 first.
     */
    final class Audio174999_MetadataCallback implements MetadataListener {

    	Audio174999_MetadataCallback(Audio174999 audio, AudioItem item) {
    		outer = audio;
    		audioItem = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata)
        {
          outer.removeDialog(3);
          outer.hideRefreshProgress();
          outer.trackInfoTitle = audioItem.title;
          // A null metadata result still shows dialog 2, with artist, album and year blank instead
          // of null.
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
          outer.showDialog(2);
        }
    	
    	final Audio174999 outer;
    	final AudioItem audioItem;

      }
