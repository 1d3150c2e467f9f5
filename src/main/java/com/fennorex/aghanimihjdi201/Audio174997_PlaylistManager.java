/*
 * Loads, expands and saves one shared playlist as a queued background service, handling the LOAD,
 * EXPAND and SAVE actions one at a time on its worker thread. Each step records a status both in a
 * field and in a private preferences file, so the static helpers can read progress from any
 * context, and each outcome is announced by a broadcast in the DEFAULT category. The playlist
 * lives in a static field: LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE can use
 * it, and EXPAND can chain a save. CANCEL is caught in onStartCommand, which flags the service and
 * the active loader or expander; the handlers check these flags once their work ends and report
 * cancellation instead of a result.
 */
package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174997_PlaylistManager extends IntentService {
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio174997_PlaylistManager() {
		super("Audio174997_PlaylistManager");
	}

	/**
	 * Returns whatever LOAD, EXPAND or setCurrentPlaylist stored last, or null until one of them
	 * has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the read is cancelled, fails, finds no file or finds a stale file, and
	 * sets NOT_FOUND, ERROR_LOADING, STALE or FRESH. A cancelled read sets nothing, so the
	 * caller's LOADING status stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader store = new Playlist.PlaylistLoader();
		// The loader is published before reading so that onStartCommand or onDestroy can cancel it
		// while the read is running.
		loader = store;
		if (store != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of
				// loading.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// Cancelled or failed reads return null here; only a failed one sets a new status.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// Example: with the default one-day limit of 86,400,000 ms, a file stamped two
					// days ago gives an age of 172,800,000 and is STALE. A limit of zero or less
					// turns the age check off, and a timestamp in the future (negative age) also
					// counts as stale.
					long age = now - loader.timestamp;
					// a saved playlist older than the allowed age is not used
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the status from preferences rather than from a service instance, so it works while the
	 * service is not running; it returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one used in setStatus.
		SharedPreferences preferences = context.getSharedPreferences("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING, as an IOException does. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader store = new Playlist.PlaylistLoader(playlist);
			// This replaces the loader field with the writer, and onDestroy leaves it alone while
			// the status is SAVING.
			loader = store;
			if (store == null) {
				return;
			}
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory("android.intent.category.DEFAULT");
				savedIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in other contexts already sees the new value when
	 * the broadcast that follows arrives; the field copy feeds broadcastError and the not-loaded
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which failure or cancellation happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is in progress, so a write under way is not cut
		// off.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources localResources;
		if (intent != null) {
			String actionName = intent.getAction();
			if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.LOAD".equals(actionName)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist up to one day old is accepted.
				long maxAgeMillis = intent.getLongExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
					// The cancel flag, the loader and the expander are all checked after loading;
					// a cancellation wins even over a playlist that loaded fine and gives
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The shared playlist is replaced only on a successful load.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// The status from loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							notLoadedIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// A missing or empty filename fails at once without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.EXPAND".equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so LOAD or setCurrentPlaylist must have
				// run first.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistIdToExpand = playlistToExpand.id;
				// These four extras hold string-array resource ids, and the arrays are read in
				// that order for files, titles, descriptions and track types.
				int playlistFilesResArrayId = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", 0);
				int playlistTitlesResArrayId = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", 0);
				int playlistDescriptionsResArrayId = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int playlistTrackTypesResArrayId = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Only an empty filename turns off saving; with a null filename the flag is still
				// read, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expandedPlaylist;
				// A cancel that arrived before expansion starts ends the request without reading
				// resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdToExpand);
					return;
				} else {
					if (playlistToExpand != null) {

						localResources = getResources();
						if (localResources != null) {
							// The expander is published in its field before expand runs so that
							// CANCEL or onDestroy can stop it.
							expander = new Playlist.PlaylistExpander(playlistIdToExpand, playlistToExpand.name);
							if (expander != null) {
								String[] playlistFiles = localResources.getStringArray(playlistFilesResArrayId);
								String[] playlistTitles = localResources.getStringArray(playlistTitlesResArrayId);
								String[] playlistDescriptions = localResources.getStringArray(playlistDescriptionsResArrayId);
								String[] playlistTrackTypes = localResources.getStringArray(playlistTrackTypesResArrayId);
								Playlist.PlaylistExpander localPlaylistExpander = expander;
								localPlaylistExpander.description = playlistToExpand.description;
								localPlaylistExpander.version = playlistToExpand.version;
								localPlaylistExpander.author = playlistToExpand.author;
								localPlaylistExpander.category = playlistToExpand.category;
								// The original playlist's metadata is copied onto the expander,
								// and build produces a new playlist from the expanded track
								// arrays.
								expandedPlaylist = localPlaylistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
				// Cancellation is checked before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdToExpand);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(expandedIntent);
					// The save runs after the expanded broadcast, so a save failure sends its own
					// error broadcast and does not undo the reported expansion.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdToExpand);
				}
			} else if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.SAVE".equals(actionName)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no shared playlist
				// yet.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME"));
			} else {
				// cancelling is handled in onStartCommand
				"com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.CANCEL".equals(actionName);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the queue, so a cancel can reach a
		// loader or expander while the worker is still busy. The flag is never cleared, so later
		// requests on this instance report cancellation.
		if (intent != null && "com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while the worker thread reads them.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The playlist is static, so it outlives each service instance and the static accessors can
	 * reach it.
	 */
	private static Playlist currentPlaylist;
}
