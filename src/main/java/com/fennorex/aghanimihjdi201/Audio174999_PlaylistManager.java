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
 * Work intents run one at a time on the IntentService worker thread. CANCEL is also seen in
 * onStartCommand on the main thread, which is why the fields shared by both threads are volatile.
 */
public class Audio174999_PlaylistManager extends IntentService {

	/**
	 * This is static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio174999_PlaylistManager() {
		super("Audio174999_PlaylistManager");
	}
	
	/**
	 * Load a playlist using a PlaylistLoader.
	 * @param filename Name of the file to load the playlist from.
	 * @param maxAgeMillis If maximum age of playlist was supplied and playlist is too old, 
	 * status is set to STALE and playlist is not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the read starts.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, no status is set here and it stays LOADING; a read
				// that failed without throwing is a load error.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Stale playlist
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
	    			}
					else {
    					pl = loader.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
	    			}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// This is null on every path except a fresh, successful read.
		return pl;
	}
	
	/**
	 * @return The status of the current playlist, or <code>UNKNOWN</code> if it is not yet
	 * declared in the preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Set the current "shared" playlist; does not affect the saved playlist file...
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Use a PlaylistLoader to save a playlist to a file.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an
		// error broadcast.
		if (pl != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			msg.addCategory(Intent.CATEGORY_DEFAULT);
    			msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(msg);
    			// The early return skips the error status and broadcast below.
    			return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update current status value and save it to the preferences.
	 * @param value
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit() writes synchronously, so the static status queries see the new value as
				// soon as this returns.
				editor.commit();
			}
		}		
	}

	/**
	 * Utility function to broadcast an error message with the current status.
	 * The filename and the playlist ID are added only if they are supplied.
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent msg = new Intent();
		msg.setAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so setStatus must be called before this method.
		msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(msg);
		
	}

	/**
	 * @return Whether the manager is currently busy expanding a playlist or not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return Whether the manager is currently busy either loading or expanding a playlist or not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return Whether the manager is currently busy either saving or expanding a playlist or not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the store being written, so it is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
			String action = intent.getAction();

			/* ============================================================== */
			if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME");
				// A value of 0 or less turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && ! "".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancelled?
    	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    			broadcastError(filename, null);
    	    		}
    	    		// Freshly loaded
    	    		else if (pl != null) {
    					if (pl != null) {
    						// SUCCESS!
    						Intent msg = new Intent();
    		        		msg.setAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		        		msg.addCategory(Intent.CATEGORY_DEFAULT);
    		        		currentPlaylist = pl;
    		        		msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
    		        		sendBroadcast(msg);
    					}
    				}
    				// Failed to load... announce
    				else {
    					Intent msg = new Intent();
    		        	msg.setAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		        	msg.addCategory(Intent.CATEGORY_DEFAULT);
    		        	// This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
    		        	// ERROR_LOADING, or LOADING when the loader failed without an exception.
    		        	msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS", status.name());
    		        	msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
    		        	sendBroadcast(msg);
    				}
    				// Don't set status... already done by loadPlaylist()
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			/* ============================================================== */
			else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = currentPlaylist; 
				if (pl != null) {
					// The id is kept before pl is replaced or nulled, so the error broadcasts can
					// still name it.
					final String plID = pl.id;
					// All four array ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesRes = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean resave = (! "".equals(filename) && intent.getBooleanExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Try to expand playlist?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res.getStringArray(descriptionsRes);
								final String[] trackTypes = res.getStringArray(trackTypesRes);
								// The expander's constructor takes only the id and title, so the
								// remaining metadata is copied onto it.
								expander.modifiedTime = pl.modifiedTime;
								expander.author = pl.author;
								expander.description = pl.description;
								expander.help = pl.help;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								pl = null;
							}							
						}
						else {
							pl = null;
						}
					}
					// Cancelled?
    	    		if (expander != null && expander.isCancelled()) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			broadcastError(null, plID);
    	    		}
    	    		// Freshly expanded
    	    		else if (pl != null) {
    	    			setStatus(PlaylistStatus.EXPANDED);
    	    			if (pl != null) {
    						// SUCCESS!
    						Intent msg = new Intent();
    		        		msg.setAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		        		msg.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = pl;
    		        		msg.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID", pl.id);
    		        		sendBroadcast(msg);
    					}
    	    			if (resave) {
    	    				// The expanded playlist, now current, is written to filename. The
    	    				// status then ends as SAVED or ERROR_SAVING.
    	    				savePlaylist(pl, filename);
    	    			}
    	    		}
    	    		// Error!
    	    		else {
    	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    			broadcastError(null, plID);    	    			
    	    		}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			/* ============================================================== */
			else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME"));
			}

			/* ============================================================== */
			else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Special case for CANCEL action, which stops all processing at once.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread, so these flags reach the worker while it is still
				// busy. The CANCEL intent itself is still queued by super and does nothing in
				// onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
