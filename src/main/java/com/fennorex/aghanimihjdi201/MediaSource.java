/*
 * Maps the track-type strings of a screen's arrays to sources; fromType matches them without
 * regard to case, and only STREAM counts as live.
 */
package com.fennorex.aghanimihjdi201;

/** <p>Where a track comes from, as named in a screen's <code>_track_types</code> array. */
public enum MediaSource {
	/** A file in the app's assets, under its playlist's folder. */
	ASSET("asset"),
	/** An audio file on a server. */
	FILE("file"),
	/** A live stream on a stream server. */
	STREAM("stream"),
	/** A remote playlist, replaced by the tracks it lists when the playlist is expanded. */
	PLAYLIST("playlist");

	private final String type;

	MediaSource(String type) {
		this.type = type;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/** The source a track type names; an unknown type is taken as a remote file. */
	public static MediaSource fromType(String type) {
		for (MediaSource source : values()) {
			if (source.type.equalsIgnoreCase(type)) {
				return source;
			}
		}
		// A null or unrecognised type, such as "video", falls through to FILE.
		return FILE;
	}
}
