/*
 * Holds a track list, a play order and a current position, and works out the next and previous
 * moves from the shuffle and repeat modes. currentIndex always indexes items, not the play order,
 * and -1 means there is no current track. PlaylistExpander turns a screen's parallel resource
 * arrays into a playlist, downloading any remote M3U lists on the calling thread; build() is
 * called after expand. PlaylistLoader saves one playlist to a private JSON file and reads it back.
 * Its started, running and cancel fields are volatile, so another thread can poll or stop it.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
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

	/**
	 * One generator shared by every playlist's shuffle.
	 */
	private static final Random random = new Random();

	/** The playlist's key, the same for every build of one screen's playlist. */
	public String id;
	public String name;
	public String folder = ASSET_FOLDER;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Saved and restored with the playlist by PlaylistLoader.
	 */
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

	/**
	 * A copy taken in the constructor, so later changes to the caller's list do not reach the
	 * playlist.
	 */
	private final List<AudioItem> items;
	/** The play order: positions into items. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * A position in items, or -1 for no track. setCurrentIndex stores any value as given, and
	 * getItem turns an out-of-range one into null.
	 */
	private int currentIndex;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = new ArrayList<>(items);
		// The play order starts as the list order, 0, 1, 2 and so on, and stays that way until
		// shuffle() is called.
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		// An empty playlist starts with no current track.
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
		// Only positions present in both arrays are checked; the files array bounds the loop but
		// its values are not read.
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
		// Out-of-range positions, -1 included, give null rather than an exception.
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
			// Track identity comes from AudioItem.isSameTrack, and the first match wins.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks without a URI are skipped, and a null argument never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Makes a new random play order that starts at the current track. */
	public void shuffle() {
		Collections.shuffle(order, random);
		// The current track is moved to the front by value. With the order shuffled to [2, 0, 1]
		// and current 1, removing 1 gives [2, 0], and inserting it first gives [1, 2, 0].
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove drop that value rather than the entry at that position.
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
		// ONE_TRACK holds the track only at its natural end, and only while there is a current
		// track; a MANUAL next still moves on.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		List<Integer> play = playOrder();
		// With no current track, indexOf gives -1, so next is 0 and play restarts at the first
		// track of the play order.
		int next = play.indexOf(currentIndex) + 1;
		if (next >= play.size()) {
			// Example with three tracks in list order and current 2: END_OF_TRACK under OFF clears
			// the current track to -1. Under ALL_TRACKS, or on MANUAL, it wraps to position 0.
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
		// From the first track, or with no current track, previous falls below 0 and wraps to the
		// last: with three tracks, current 0 gives 2.
		int previous = play.indexOf(currentIndex) - 1;
		currentIndex = play.get(previous < 0 ? play.size() - 1 : previous);
	}

	private List<Integer> playOrder() {
		// Under SHUFFLE the stored order is used, which is still the list order if shuffle() has
		// not been called.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		// Under SEQUENTIAL a fresh list order is built on each call, leaving the shuffled order
		// intact for a later switch back.
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequential.add(i);
		}
		return sequential;
	}

	/** The same playlist: the same key. */
	public boolean isSameAs(Playlist other) {
		// A playlist with a null id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Tracks are compared pairwise in list order, so the same tracks in another order do
			// not match.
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

	/** <p>Builds a playlist from a screen's track arrays. An entry of type <code>playlist</code> is
	 *  a remote M3U list: it is fetched from its URL and replaced by the tracks it lists, so only
	 *  a playlist manager expands such arrays (off the main thread). The header fields are copied
	 *  onto the playlist that {@link #build()} makes.
	 */
	public static class PlaylistExpander {
		/** The built playlist's id. */
		public String key;
		public String name;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen that owns the playlist. */
		public String ownerClassName;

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

		/**
		 * Collects tracks across every expand call on this expander, in array order.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * started, running and cancelled are volatile so another thread can watch the expansion
		 * and stop it.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		/** A screen's expander; the screen sets its key and modes. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.key = id;
			this.name = name;
		}

		/**
		 * expand indexes titles, descriptions and types by the positions of the files array, so
		 * each needs at least as many entries as files.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds the tracks the arrays name, fetching the remote playlists among them. A playlist
		 *  that cannot be fetched fails the expansion: {@link #build()} then returns null. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				// The loop stops at the first failed fetch, or once cancel() is seen, keeping the
				// tracks added so far.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					MediaSource type = MediaSource.fromType(types[i]);
					if (type == MediaSource.PLAYLIST) {
						// A remote list's tracks are added at the list entry's place, between the
						// tracks named before and after it.
						failed = !fetch(files[i], descriptions[i]);
					} else {
						// Unknown types become remote files through MediaSource.fromType.
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} finally {
				// running goes back to false even when an exception leaves expand.
				running = false;
			}
			return this;
		}

		/** Reads an M3U list: each URL line is a remote file, titled by the #EXTINF line before it. */
		private boolean fetch(String url, String description) {
			// The list is read over the network, as UTF-8, on the calling thread.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
				String trackTitle = null;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// The title is whatever follows the first comma: "#EXTINF:215,Artist -
						// Song" gives "Artist - Song". With no comma, indexOf is -1 and the whole
						// line is kept.
						trackTitle = line.substring(line.indexOf(',') + 1);
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						// Blank lines and other # lines are skipped; each remaining line is a
						// track URL.
						items.add(new AudioItem(line, trackTitle != null ? trackTitle : line, description, MediaSource.FILE));
						// Reset after each URL, so a URL without its own #EXTINF line is titled
						// with the URL itself.
						trackTitle = null;
					}
				}
				// A cancel part-way through still returns true: the expansion is stopped, not
				// failed.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// A malformed URL raises MalformedURLException, which is an IOException, so it
				// also fails the expansion.
				return false;
			}
		}

		/** The playlist, or null if a remote playlist could not be fetched. */
		public Playlist build() {
			// Nothing is returned, even for tracks added before the failure.
			if (failed) {
				return null;
			}
			// The constructor copies items, so expanding again does not change a playlist already
			// built. expandMode and ownerClassName are not carried over.
			Playlist playlist = new Playlist(key, name, items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.title = title;
			playlist.source = source;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.modifiedTime = modifiedTime;
			playlist.albumArtist = albumArtist;
			playlist.albumTitle = albumTitle;
			playlist.version = version;
			playlist.help = help;
			playlist.baseUrl = baseUrl;
			playlist.trackIdPattern = trackIdPattern;
			playlist.flags = flags;
			playlist.extra = extra;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not yet expanding. */
		public boolean isPending() {
			return !started;
		}
	}

	/** <p>Writes a playlist to a JSON file in the app's files folder and loads it back. */
	public static class PlaylistLoader {

		public enum CancelMode { CANCELLED }

		/** Set to CANCELLED to stop a load. */
		public volatile CancelMode cancelMode;
		/** The loaded file's time. */
		public long timestamp;

		/**
		 * Given by the constructor for write, or set by a load; for a loader made empty, it stays
		 * null until a load succeeds.
		 */
		private Playlist playlist;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Loads the file; a file that is not a playlist leaves the loader failed. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				// getFileStreamPath names the same private folder that openFileOutput uses in
				// write, so a name that was written loads back.
				File file = context.getFileStreamPath(filename);
				StringBuilder text = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
					// The file's last-modified time in milliseconds, read once the file has
					// opened.
					timestamp = file.lastModified();
					// Lines are joined with no separator, which JSON text allows because its
					// strings hold no raw line breaks.
					for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
						text.append(line);
					}
				}
				// A cancelled load leaves playlist as it was and does not mark the loader failed.
				if (!isCancelled()) {
					playlist = fromJson(new JSONObject(text.toString()));
				}
			} catch (JSONException e) {
				// Text that is not JSON, or that lacks a required key, fails the load. An
				// IOException, such as a missing file, goes to the caller instead.
				failed = true;
			} finally {
				running = false;
			}
		}

		public void write(Context context, String filename) throws IOException {
			started = true;
			running = true;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// A JSON error is wrapped so callers handle only IOException.
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not yet loading or writing. */
		public boolean isPending() {
			return !started;
		}

		/**
		 * Null values are left out of the JSON, since org.json's put drops the key for null;
		 * fromJson reads absent keys back as null.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("source", item.source.name()));
			}
			return new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("playbackState", p.playbackState.name()).put("currentIndex", p.currentIndex)
					.put("title", p.title).put("source", p.source).put("description", p.description)
					.put("author", p.author).put("category", p.category).put("modifiedTime", p.modifiedTime)
					.put("albumArtist", p.albumArtist).put("albumTitle", p.albumTitle).put("version", p.version)
					.put("help", p.help).put("baseUrl", p.baseUrl).put("trackIdPattern", p.trackIdPattern)
					.put("flags", p.flags).put("extra", p.extra).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// tracks, each track's source, shuffleMode, repeatMode, playbackState and currentIndex
			// are required; getX throws JSONException when one is missing.
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), MediaSource.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			// The shuffled play order is not saved: a loaded playlist starts with the list order
			// until shuffle() is called.
			Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
			p.folder = json.optString("folder", null);
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
			// Restored exactly as saved, -1 included, with no range check.
			p.currentIndex = json.getInt("currentIndex");
			p.title = json.optString("title", null);
			p.source = json.optString("source", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.category = json.optString("category", null);
			p.modifiedTime = json.optString("modifiedTime", null);
			p.albumArtist = json.optString("albumArtist", null);
			p.albumTitle = json.optString("albumTitle", null);
			p.version = json.optString("version", null);
			p.help = json.optString("help", null);
			p.baseUrl = json.optString("baseUrl", null);
			p.trackIdPattern = json.optString("trackIdPattern", null);
			p.flags = json.optString("flags", null);
			p.extra = json.optString("extra", null);
			return p;
		}
	}
}
