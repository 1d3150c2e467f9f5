/*
 * A cache entry's path, playback position, downloaded flag and status, serialized inside the map
 * that the cache services write to and read from a private file.
 */
package com.fennorex.aghanimihjdi201;

import java.io.Serializable;

/** <p>One entry of the audio cache, keyed by its track's URL. Serializable for the cache file. */
public class CacheItem implements Serializable {

	/**
	 * A fixed value lets files written by an earlier build still deserialize after compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = 1L;

	/** The download states, and the playback states the screens mark a cached track with. */
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** Where the file is, or goes, in the cache directory. */
	public String path = "";
	/** The playback position in ms. */
	public int progress;
	/** True while the file at path holds the whole download. */
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;

	/** A placeholder for a URL the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
