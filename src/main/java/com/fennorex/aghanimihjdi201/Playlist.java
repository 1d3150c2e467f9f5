package com.fennorex.aghanimihjdi201;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** <p>An ordered list of tracks with the current track, the shuffle and repeat modes and the
 *  player's state. Under SHUFFLE the list keeps its order and the moves follow a shuffled play
 *  order instead.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/** The asset folder that a playlist's asset tracks live in. */
	static final String ASSET_FOLDER = "audio";

	private static final Random random = new Random();

	/** The playlist's key, the same for every build of one screen's playlist. */
	public String id;
	public String name;
	public String folder = ASSET_FOLDER;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Header fields a playlist carries through expanding and saving.
	public String title;
	public String source;
	public String description;
	public String author;
	public String category;
	public String modifiedTime;
	public String albumArtist;
	public String albumTitle;
	public String version;
	public String help;
	public String baseUrl;
	public String trackIdPattern;
	public String flags;
	public String extra;

	private final List<AudioItem> items;
	/** The play order: positions into items. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = new ArrayList<>(items);
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/** Kept for the screens, which call it before handing a playlist to the service; a playlist
	 *  keeps no shared state that could need checking. */
	static void validate() {
	}

	/** Tells whether a screen's arrays name a remote playlist, which only expanding can read. */
	static boolean isExpandable(android.content.Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (MediaSource.fromType(types[i]) == MediaSource.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order that starts at the current track. */
	public void shuffle() {
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** Moves to the next track. The user's next always moves on, wrapping at the end; at the end
	 *  of a track ONE_TRACK stays, ALL_TRACKS wraps and OFF ends the list (no current track). */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return;
		}
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		List<Integer> play = playOrder();
		int next = play.indexOf(currentIndex) + 1;
		if (next >= play.size()) {
			currentIndex = (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) ? -1 : play.get(0);
		} else {
			currentIndex = play.get(next);
		}
	}

	/** Moves to the previous track, wrapping to the last one at the start. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		List<Integer> play = playOrder();
		int previous = play.indexOf(currentIndex) - 1;
		currentIndex = play.get(previous < 0 ? play.size() - 1 : previous);
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequential.add(i);
		}
		return sequential;
	}

	/** The same playlist: the same key. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist with the same tracks. */
	public boolean matches(Object other) {
		return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
	}
}
