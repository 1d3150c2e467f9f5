/*
 * Static switches read by the cache code: storage availability comes from the external storage
 * state, and caching and queued downloads are always on.
 */
package com.fennorex.aghanimihjdi201;

import android.os.Environment;

/** <p>The cache's settings. The app has no settings screen for them, so they are fixed. */
final class CacheSettings {

	private CacheSettings() {
	}

	/** The cache lives on external storage, which must be mounted. */
	static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts; read-only mounts and removed storage give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded files are kept, so their entries stay downloaded while the file exists. */
	static boolean isCachingEnabled() {
		return true;
	}

	/** Entries left QUEUED are downloaded when the screen syncs with the cache. */
	static boolean isQueueDownloadsEnabled() {
		return true;
	}
}
