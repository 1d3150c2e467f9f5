/*
 * Keeps download records for cached audio, keyed by URL. Setters record progress, status, file
 * path and the downloaded flag against a URL, and getters read them back. setListener takes a
 * single listener. getCacheDirectory, getFileName and generatePath say where a URL's file lives on
 * disk.
 */
package com.fennorex.aghanimihjdi201;

/** <p>The audio cache: URL to {@link CacheItem}. AudioCacheMap holds it; AudioCacheService fronts it. */
public interface CacheStore {
	void setListener(CacheListener listener);
	void setProgress(String url, int progress);
	void setProgressStatus(String url, int progress, CacheItem.CacheStatus status);
	void setStatus(String url, CacheItem.CacheStatus status);
	void setPath(String url, String path);
	void setDownloaded(String url, boolean downloaded);
	CacheItem getItem(String url);
	boolean containsItem(String key);
	/** True when the entry exists and its download is complete. */
	boolean isCached(String url);
	CacheItem.CacheStatus getStatus(String url);
	String getPath(String url);
	String getFileName(String url);
	/** A path for the URL's file inside the cache directory. */
	String generatePath(String url);
	String getCacheDirectory();
}
