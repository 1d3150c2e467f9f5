/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported as a broadcast, and each status change is written to shared
 * preferences so other components can poll it through the static helpers. The current playlist
 * lives in a static field rather than in the broadcast extras, so receivers read it with
 * getLoadedPlaylist once the loaded or expanded broadcast arrives. EXPAND and SAVE both work on
 * that field, so a successful load or a setLoadedPlaylist call must come first. CANCEL is handled
 * in onStartCommand on the main thread and sets flags that the worker checks.
 */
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

public class Audio175002_PlaylistManager extends IntentService {
    public Audio175002_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio175002_PlaylistManager");
    }

    /**
     * Holds the loader for the current load or save and is replaced by each one; onDestroy and
     * CANCEL read it from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only CANCEL sets this, and nothing here resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus and is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance within the process and is visible to
     * callers without binding.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus
     * writing an enum name, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled so it is abandoned when the service goes away.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day (86,400,000 ms) when the caller gives none.
                final long maxAgeMillisecs = intent.getLongExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals counts, and CANCELLED_LOADING then replaces
                    // whatever status loadPlaylist set.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null playlist here carries the status loadPlaylist chose, such as
                            // STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so a concurrent setLoadedPlaylist cannot
                // swap the playlist mid-expansion.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The caller must supply all four array ids, because a missing extra gives 0
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int resIdFiles = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", 0), resIdTitles = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", 0),
                            resIdDescriptions = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            resIdTypes = intent.getIntExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME");
                    Playlist expandedPlaylist = null;
                    // With the flag set and a null filename, this still passes, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checks for cancellation before reading resources, so a cancelled request
                    // does no expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL and onDestroy can reach the running
                            // expander.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(resIdFiles), titles = resources.getStringArray(resIdTitles),
                                        descriptions = resources.getStringArray(resIdDescriptions), trackTypes = resources.getStringArray(resIdTypes);
                                // copy the playlist's metadata onto the expander before building the tracks
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.modifiedTime = playlist.modifiedTime;
                                expander.flags = playlist.flags;
                                expander.description = playlist.description;
                                expander.extra = playlist.extra;
                                // expand consumes the four resource arrays, and build then yields
                                // a new Playlist that carries the copied metadata.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over any result, so a playlist built after a late cancel
                    // is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs only after the expanded broadcast is sent, so status
                            // then moves on to SAVING and SAVED or ERROR_SAVING.
                            if (autoSave)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy. The intent still goes to super and is queued, but
            // onHandleIntent matches no action for it.
            if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it is fresh. Otherwise it returns null with a status
     * explaining why, and a cancel that is not a failure leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
            try {
                // The clock is read before load, so time spent reading does not count toward the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long timeSinceSaving = currentTimeMillis - playlistStore.timestamp;
                    // For example, with a one-day maximum and a playlist saved 90,000,000 ms ago,
                    // the age exceeds 86,400,000 and the result is STALE with null returned. A
                    // negative age also counts as stale, and a maximum of 0 or less disables the
                    // check.
                    if (maxAgeMillisecs > 0 && (timeSinceSaving < 0 || timeSinceSaving > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Every failure falls through to ERROR_SAVING: a null playlist, a null or empty filename, or a
     * write exception. Only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is stored, so onDestroy sees it and does not cancel
            // the write.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new status as soon
     * as this returns. Blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before sending, so receivers calling getLoadedPlaylist
            // get this playlist; the intent itself only names the file.
            loadedPlaylist = playlist;
            intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when known, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the field is set before the broadcast so receivers can fetch the
            // expanded playlist by its id.
            loadedPlaylist = expandedPlaylist;
            intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(intent);
        }
    }
}
