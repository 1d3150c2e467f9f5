/*
 * Holds four text tags read from a MediaMetadataRetriever; title is readable only through its
 * getter, the rest are public fields.
 */
package com.fennorex.aghanimihjdi201;

import android.media.MediaMetadataRetriever;

/** <p>The tags an audio file carries: title, artist, album and year. */
public class TrackMetadata {

	public String artist;
	public String album;
	public String year;
	private String title;

	public String getTitle() {
		return title;
	}

	/** The tags of the retriever's data source; null when it has none. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Any single present tag keeps the object, with the absent ones left null; null is
		// returned only when all four are missing.
		if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
			return null;
		}
		return metadata;
	}
}
