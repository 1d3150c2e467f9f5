/*
 * Plain holder filled by ShoutcastInfoTask's parser. empty() returns one shared instance whose
 * fields keep their defaults, 0 and an empty title.
 */
package com.fennorex.aghanimihjdi201;

/** <p>A stream server's status, as its status page gives it: whether the stream is on the air,
 *  the listener counts, the bitrate and the song playing.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Not 0 when the stream is on the air. */
	public int online;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Starts empty, not null, so the shared empty value gives "" from getSongTitle.
	 */
	String songTitle = "";

	/** The one "no status" value; the screens compare with it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
