/*
 * Parcelable description of one playlist entry, whose source decides its behaviour. ASSET items
 * play from the app's assets and have no shareable URI, FILE items are the only downloadable ones,
 * and any other source counts as remote. Two items are the same track when source, uri and title
 * match, with null equal to null; description and tags are ignored.
 */
package com.fennorex.aghanimihjdi201;

import android.os.Parcel;
import android.os.Parcelable;

/** <p>One track of a playlist: an asset, a remote file or a live stream, with its texts. */
public class AudioItem implements Parcelable {

	/** The asset's name within its playlist's folder, or the track's URL. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public MediaSource source;

	public AudioItem(String uri, String title, String description, MediaSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
		// Tags start as empty strings rather than null.
		artist = "";
		album = "";
		year = "";
	}

	/** A placeholder for no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", MediaSource.FILE);
	}

	public boolean isAsset() {
		return source == MediaSource.ASSET;
	}

	/** Remote files can be downloaded into the cache; assets and live streams cannot. */
	public boolean isDownloadable() {
		return source == MediaSource.FILE;
	}

	/** Remote tracks have a URL worth sharing; an asset's name means nothing outside the app. */
	public boolean hasShareableUri() {
		return source != MediaSource.ASSET;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean sameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track; a null and an item do not.
		return a == null ? b == null : a.isSameTrack(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The source travels by enum name, so it must be non-null here, and createFromParcel must
		// read the fields in this same order.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The source is null here and is replaced once the last string is read; the empty tags
			// are overwritten too.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = MediaSource.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
