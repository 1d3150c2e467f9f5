package com.fennorex.aghanimihjdi201;

/** <p>Told of each status change of a cache entry; file is the entry's URL. */
public interface CacheListener {
	void onStatusChanged(String file, CacheItem.CacheStatus status);
}
