package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves {@link Playlist}
 * objects in a background thread. The current {@link PlaylistStatus} is recorded in
 * the {@link #STATUS} shared preference, and results are reported by broadcasts.
 * <p>
 * There are four <em>actions</em> this IntentService can handle: {@link #ACTION_LOAD},
 * {@link #ACTION_EXPAND}, {@link #ACTION_CANCEL} and {@link #ACTION_SAVE}.
 */
public class Audio175000_PlaylistManager extends IntentService {

    /** Default maximum age of a loaded playlist: 24 hours. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Constants for the broadcast intent actions
    /**
     * Broadcasted Intent action signalling that the playlist file was loaded
     * and is now the current playlist.
     */
    public static final String
    ACTION_PLAYLIST_LOADED    = "com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_LOADED",
    /**
     * Broadcasted Intent action signalling that the playlist file was not loaded;
     * the status is passed in {@link #EXTRA_STATUS}.
     */
    ACTION_PLAYLIST_NOT_LOADED = "com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    ACTION_PLAYLIST_SAVED     = "com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_SAVED",
    ACTION_PLAYLIST_EXPANDED  = "com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcasted Intent action signalling that loading, expanding or saving
     * a playlist failed or was cancelled; the status is passed in {@link #EXTRA_STATUS}.
     */
    public static final String ACTION_ERROR = "com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.ERROR";

    /**
     * The status lives in this preferences file, not only in a field, so the static queries such
     * as isLoading can read it without a service instance.
     */
    public static final String SHARED_PREFS =
            "com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager";
    /**
     * setStatus stores the PlaylistStatus name under this key, and getStatus turns it back with
     * valueOf, so renaming an enum constant makes a stored old name throw
     * IllegalArgumentException.
     */
    public static final String STATUS = "STATUS";

    /**
     * The name of the action for cancelling playlist data loading
     * or expanding.
     */
    public static final String ACTION_CANCEL = "com.fennorex.aghanimihjdi201." +
            "Audio175000.PlaylistManager.action.CANCEL";

    /**
     * The name of the action for loading playlist data
     * in a {@link Playlist} object.
     */
    public static final String ACTION_LOAD = "com.fennorex.aghanimihjdi201." +
            "Audio175000.PlaylistManager.action.LOAD";

    /**
     * loadPlaylist and save set this on the worker thread, and onDestroy and onStartCommand read
     * it on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** The playlist most recently loaded or expanded by this class. */
    private static Playlist currentPlaylist;

    /**
     * The name of the action for saving
     * the current playlist in a playlist file.
     */
    public static final String ACTION_SAVE = "com.fennorex.aghanimihjdi201." +
            "Audio175000.PlaylistManager.action.SAVE";

    /**
     * The name of the action for expanding
     * the current {@link Playlist Playlist} object.
     */
    public static final String ACTION_EXPAND = "com.fennorex.aghanimihjdi201." +
            "Audio175000.PlaylistManager.action.EXPAND";

    /** The name of the extra for the playlist file name. */
    public static final String EXTRA_FILENAME = "com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME";
    /**
     * The name of the extra for the maximum age of a loaded playlist
     * in {@link #ACTION_LOAD}; not positive means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The name of the extra for the status name passed in broadcasts. */
    public static final String EXTRA_STATUS = "com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS";

    /** The name of the extra for the playlist id passed in broadcasts. */
    public static final String EXTRA_PLAYLIST_ID = "com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name of the extra for passing in {@link #ACTION_EXPAND} the resource ID
     * of the <b>String array resource</b> entry containing the track files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fennorex.aghanimihjdi201." +
            "PlaylistManager.extra.FILES_RES_ID";

    /**
     * The name of the extra for passing in {@link #ACTION_EXPAND} the resource ID
     * of the <b>String array resource</b> entry containing the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.fennorex.aghanimihjdi201." +
            "PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The name of the extra for passing in {@link #ACTION_EXPAND} the resource ID
     * of the <b>String array resource</b> entry containing the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.aghanimihjdi201." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The name of the extra for passing in {@link #ACTION_EXPAND} the resource ID
     * of the <b>String array resource</b> entry containing the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.aghanimihjdi201." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name of the extra for passing in {@link #ACTION_EXPAND} whether the
     * expanded playlist should be saved to {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Cancelling flag this class (not the task threads themselves). */
    private volatile boolean cancelled;

    /**
     * Counterpart of {@link #playlistLoader} for expanding requests.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Copy of the last status written to preferences; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio175000_PlaylistManager() {
        super("Audio175000_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives a single service instance; null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Handler method that implements the playlist loading of {@link #onHandleIntent(Intent)}
     * case {@link #ACTION_LOAD}.
     *
     * @param filename    The file to read playlist metadata from.
     * @param maxAgeMillis The maximum age of the loaded data (none if not positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null unless the data loaded without cancel or failure and is young enough; callers
        // take null as not loaded and read the reason from status.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time the read itself takes is not added to the
                // measured age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel the status stays as the caller left it, LOADING; a failure is a load
                // error. Both return null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long elapsed = currentTime - playlistLoader.timestamp;

                    // A negative elapsed means the stored timestamp is ahead of the clock, and
                    // that is stale too. With the 24 hour default of 86,400,000 ms, data 25 hours
                    // old (90,000,000 ms) is STALE; a maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (elapsed<0 || elapsed> maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ffe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to keep NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
             status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Replaces the playlist that ACTION_SAVE and ACTION_EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts
     * {@link #ACTION_PLAYLIST_SAVED}, or {@link #ACTION_ERROR} on failure.
     */
    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy does not cancel it while status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, filename);
                // SAVED is stored before the broadcast, so receivers calling getStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on bad arguments or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so the value is
     * stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(ACTION_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastErrorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Runs on the main thread while the worker may still be inside a task.
     */
    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if ((status != PlaylistStatus.SAVING)
                && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles these one at a time on its worker thread, so an EXPAND queued
        // after a LOAD sees the playlist that load produced.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole request, including
                // one that fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24 hour default applies; pass 0 or less to accept any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel sets cancelled, so the request ends as CANCELLED_LOADING even after
                    // a successful load, and the loaded playlist is not kept.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can read it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the loader failed or was cancelled.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a change to the static field during expanding does not affect
                // this request.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    // All four resource extras must be passed; a missing one reads as 0, which is
                    // not a valid resource ID.
                    final int
                    filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; only an empty one turns saving off,
                    // and save then rejects null with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this request started skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(source.id,
                                    source.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // The album-wide values come from the source playlist, not from
                                // the resource arrays.
                                expander.baseUrl        = source.baseUrl;
                                expander.albumArtist    = source.albumArtist;
                                expander.albumTitle     = source.albumTitle;
                                expander.trackIdPattern = source.trackIdPattern;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast and
                            // before any save.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                            // Runs after the EXPANDED broadcast; save moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                save(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filenameOut = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING.
                save(currentPlaylist, filenameOut);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the request in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // cancel the running tasks and stop this service
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true here, so later LOAD and EXPAND requests on this service
                // instance also end as cancelled.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // This leads to onDestroy, which cancels any task still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
