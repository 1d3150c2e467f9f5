package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** <p><code>Audio174996_PlaylistManager</code> is our <code>IntentService</code> subclass used by Audio174996
 *  to load, expand and save playlists, and to query the status of these operations.
 */
public class Audio174996_PlaylistManager extends IntentService {

	/**
	 * This static playlist is shared with callers outside the service. It is replaced only by a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Our intent actions
	public static final String ACTION_LOAD = "com.fennorex.aghanimihjdi201.Audio174996." +
			"PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fennorex.aghanimihjdi201.Audio174996." +
			"PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fennorex.aghanimihjdi201.Audio" +
			"174996.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fennorex.aghanimihjdi201.Audio" +
			"174996.PlaylistManager.action.CANCEL";
	// Our intent extras
	public static final String EXTRA_FILES_RES_ID = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.fennorex.aghanimihjdi201." +
			"PlaylistManager.extra.STATUS";
	// Stage: trying to load a playlist
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Stage: expanding a playlist
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Stage: canceled while loading/expanding or error during load/expand/save
	public static final String BROADCAST_ERROR =
			"com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.ERROR";
	// Stage: finished saving the current playlist
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Our shared preferences name reference
	public static final String PLAYLIST_MANAGER_PREFS = "com.fennorex.aghanimihjdi201." +
			"Audio174996.PlaylistManager";
	// Our status shared preference key
	public static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread and must see cancel changes.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;          // Playlist loader/saver
	private volatile Playlist.PlaylistExpander playlistExpander;    // Playlist expander
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;// Current process status
	private volatile boolean cancelRequested;                   // Cancel requested?

	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;        // The current parsed playlist

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio174996_PlaylistManager() {
		super("Audio174996_PlaylistManager");
	}

	/** Loads the contents of the specified playlist file if that file exists and is
	 *  not older than the specified maximum age, or returns <code>null</code> if the
	 *  file is older than the specified maximum age or if one or more errors occur.
	 * @param filename Filename to load into the playlist
	 * @param maxAgeMillis Only load the playlist if it is less than this number of milliseconds old
	 * @return <code>Playlist</code> object with the loaded data, or <code>null</code> if an error occurs, the file is missing, or the file is older than the specified maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled open keeps the status set by the caller; a read that failed without
				// throwing is a load error. Both return null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// maxAgeMillis <= 0 turns the age check off. A negative age, from a file dated
					// in the future, counts as stale. Example: with a one-day limit, a 25-hour-old
					// file returns null with STALE.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it. A
				// missing file is reported as NOT_FOUND, not as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Our static method for getting the playlist load/expand/save status.
	 * @param context App context to use
	 * @return Current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so callers without the
		// service instance can query it. It returns UNKNOWN if nothing has been stored yet.
		// valueOf throws if the stored string is not a PlaylistStatus name.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/** Sets the current playlist to our handler.
	 * @param playlist Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves the specified playlist to the specified filename.
	 * @param playlist Playlist to save
	 * @param filename Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here skips the error path below. An IOException falls through to
					// it.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the current state and stores it in our shared preferences.
	 * @param state Specified state to set.
	 */
	private void setStatus(PlaylistStatus state) {
		// The field serves broadcastError and onDestroy. commit writes synchronously, so getStatus
		// sees the new value as soon as this returns.
		status = state;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, state.name());
				editor.commit();
			}
		}
	}

	/** A utility to broadcast an error.
	 * @param filename Filename to include in the broadcast intent, or <code>null</code> to leave it out.
	 * @param playlistId Playlist ID to include in the broadcast intent, or <code>null</code> to leave it out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status, so receivers can tell a cancel from a failure.
		// setStatus must therefore run before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/** Returns <code>true</code> if our current status is EXPANDING.
	 * @param context App context.
	 * @return <code>true</code> if the playlist manager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Returns <code>true</code> if our current status is LOADING or EXPANDING.
	 * @param context App context.
	 * @return <code>true</code> if the playlist manager is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/** Returns <code>true</code> if our current status is SAVING or EXPANDING.
	 * @param context App context.
	 * @return <code>true</code> if the playlist manager is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any playlist store or expander work that is still running,
		// unless we are saving.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked only after loadPlaylist returns. It overrides
					// whatever status the load set, and currentPlaylist is left unchanged.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// A failed or cancelled load keeps the previous currentPlaylist.
							currentPlaylist = playlist; // Set this in our static class if all is good...
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist from an earlier load. Without one, the result is
				// ERROR_EXPANDING with no playlist ID.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					// Every resource ID extra must be sent. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = "";
					boolean saveAfterExpand = false;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set; savePlaylist then
					// reports ERROR_SAVING.
					saveAfterExpand = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.albumArtist = playlist.albumArtist;
								playlistExpander.description = playlist.description;
								playlistExpander.albumTitle = playlist.albumTitle;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expand never replaces
					// currentPlaylist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded; // Set this in our static class if all is good...
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, and its own status then
						// replaces EXPANDED.
						if (saveAfterExpand)
							savePlaylist(expanded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist the last successful load or expand left.
				// savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread. onHandleIntent runs intents one at a time, so
		// a cancel queued behind a running load or expand would arrive only after it ended.
		final String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the rest of this service instance.
				cancelRequested = true;
				if (playlistStore != null)
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
