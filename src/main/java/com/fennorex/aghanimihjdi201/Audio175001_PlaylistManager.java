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

/**
 * Save, load, expand, and keep track of the active playlist.
 */
public class Audio175001_PlaylistManager extends IntentService {
	private final static String PREFS_NAME = "com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

	private final static String ACTION_BASE = "com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.action.";
	/** Load a playlist. Expects EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional. **/
	public final static String ACTION_LOAD = ACTION_BASE + "LOAD";
	/**
	 * Expand a playlist. Expects EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, and
	 * EXTRA_TRACK_TYPES_RES_ID.
	 **/
	public final static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	/** Save a playlist. Expects EXTRA_FILENAME. **/
	public final static String ACTION_SAVE = ACTION_BASE + "SAVE";
	/** Cancel loading or expansion. No data expected. **/
	public final static String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private final static String EXTRA_BASE = "com.fennorex.aghanimihjdi201.PlaylistManager.extra.";
	/** Name of a file containing playlist data. **/
	public final static String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/** Id of an array of files to expand into a playlist. **/
	public final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	/** Id of an array of titles to attach to expanded audio files. **/
	public final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	/** Id of an array of descriptions to attach to expanded audio files. **/
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	/** Id of an array of track types to attach to expanded audio files. */
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	/** Flag denoting whether to save a playlist immediately after successfully expanding it. */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/** Number of milliseconds after which a playlist should be considered stale. */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/** Current status of a playlist. **/
	public final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private final static String BROADCAST_BASE = "com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.";
	/** Sent upon successfully loading a playlist from disk. **/
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	/** Sent when an attempt to load a playlist fails. **/
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	/** Sent upon successfully expanding a playlist. **/
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	/** Sent following a successful save to disk. **/
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	/** Sent when an attempt to load, expand, or save a playlist fails. **/
	public final static String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/** Id of the playlist that was expanded or failed to expand. **/
	public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/**
	 * Static so the loaded or expanded playlist outlives this service instance and can be read
	 * through getCurrentPlaylist. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. It is never reset
	 * within an instance.
	 */
	volatile private boolean cancelled;

	public Audio175001_PlaylistManager() {
		super("Audio175001_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the read is cancelled or fails, or when the file is missing or stale. In
	 * each of those cases the status has already been updated, so callers can report why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {				
				// Taken before the read, so the time spent reading does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMs of zero or less turns the age check off. A negative age, meaning
					// timestamp lies in the future, is treated as stale. With the default limit
					// of 86,400,000 ms, a file updated 25 hours ago is stale.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						this.updateStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						this.updateStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names, so renaming
	 * a PlaylistStatus constant makes valueOf throw on a previously saved value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * disk.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.updateStatus(PlaylistStatus.SAVING);
			// Assigned to the field so onDestroy and onStartCommand can see the writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					this.updateStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.updateStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status set just before this call, so callers must update the status first. A null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorIntent);

	}	

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, but an expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is left to finish
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loaded = null;
				if (filename != null && !"".equals(filename)) {
					loaded = this.loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked before the result, so a playlist that loaded
					// completely is still discarded after a cancel.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);						
					} else if (loaded != null) {
						if (loaded != null) {
							// Broadcast that a playlist has been loaded.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast that the requested playlist wasn't loaded.
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason the load failed: NOT_FOUND, STALE or ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(errorIntent);
					}					
				} else {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the playlist, so a concurrent setCurrentPlaylist does not change it
				// midway.
				Playlist thePlaylist = currentPlaylist;
				String originalPlaylistId = null;
				Playlist expanded = null;
				boolean shouldSave = false;
				String filename = null;
				if (thePlaylist != null) {
					originalPlaylistId = thePlaylist.id;
					// All four ids are expected. A missing extra falls back to 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, thePlaylist.id);						
						return;
					} else if (thePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = thePlaylist.description;
								expander.author = thePlaylist.author;
								expander.category = thePlaylist.category;
								expander.source = thePlaylist.source;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel raised during expand takes precedence over any result it returned.
					if (expander != null && expander.isCancelled()) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else if (expanded != null) {
						this.updateStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Broadcast that a playlist has been expanded.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers already see the expanded
							// playlist.
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.sendBroadcast(expandedIntent);
						}

						// Runs after the expanded broadcast. The stored status therefore moves
						// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (shouldSave) {
							this.savePlaylist(expanded, filename);
						}
					} else {
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
				} else {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel has to act here because IntentService queues intents behind the job that is
		// running. The intent is still passed to super and reaches onHandleIntent, which ignores
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
