/*
 * Mutable map from track URL to CacheItem that the cache code reads and updates through
 * CacheStore. setProgressStatus, setStatus and setPath create a fresh CacheItem for an unseen URL,
 * while setProgress and setDownloaded ignore unknown URLs. getItem never returns null: an unknown
 * URL yields a new blank CacheItem. Only a status that differs from the current one reaches the
 * listener, and parcelling writes just the map, so an unparcelled copy has no listener.
 */
package com.fennorex.aghanimihjdi201;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/** <p>The in-memory audio cache: URL to {@link CacheItem}. It travels whole between the cache
 *  services as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items;
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/** The entry for the URL, made when missing: a download may queue a URL not seen before. */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String url, int progress) {
		CacheItem item = items.get(url);
		if (item != null) {
			item.progress = progress;
		}
	}

	@Override
	public void setProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
		entry(url).progress = progress;
		setStatus(url, status);
	}

	@Override
	public void setStatus(String url, CacheItem.CacheStatus status) {
		CacheItem item = entry(url);
		// Setting the same status twice, such as DOWNLOADING then DOWNLOADING, notifies the
		// listener once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	}

	@Override
	public void setPath(String url, String path) {
		entry(url).path = path;
	}

	@Override
	public void setDownloaded(String url, boolean downloaded) {
		CacheItem item = items.get(url);
		if (item != null) {
			item.downloaded = downloaded;
		}
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// A missing URL gets a new blank item on every call, so changes made to it are not stored
		// in the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean containsItem(String key) {
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String url) {
		return getItem(url).downloaded;
	}

	@Override
	public CacheItem.CacheStatus getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getPath(String url) {
		return getItem(url).path;
	}

	@Override
	public String getFileName(String url) {
		return new File(getPath(url)).getName();
	}

	/** The URL's hash keeps names apart; its last segment keeps the file's extension. */
	@Override
	public String generatePath(String url) {
		return new File(getCacheDirectory(),
				Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment()).getPath();
	}

	@Override
	public String getCacheDirectory() {
		// This is a fixed path under external storage; CacheSettings.isStorageAvailable tells
		// whether that storage is mounted.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.fennorex.aghanimihjdi201/cache").getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The map goes in as one Serializable, so CacheItem must stay Serializable; the listener
		// is not written.
		dest.writeSerializable(items);
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
