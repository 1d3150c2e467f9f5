/*
 * Callback that AudioCacheMap.setStatus invokes with the URL and new status, only when the status
 * actually changes.
 */
package com.fennorex.aghanimihjdi201;

/** <p>Told of each status change of a cache entry, keyed by its URL. */
public interface CacheListener {
	void onStatusChanged(String url, CacheItem.CacheStatus status);
}
