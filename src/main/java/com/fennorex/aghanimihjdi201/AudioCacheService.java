/*
 * Runs a cache of downloaded audio files as an Android service: it holds a CacheStore and passes
 * every CacheStore call through to it, falling back to empty defaults once the store has been
 * released. Downloads, cache-file loads and cache-file saves are each handed to another service by
 * intent (FileDownloader, AudioCacheLoader, AudioCacheSaver). The results come back as broadcasts
 * to the three inner receivers, which update the store and rebroadcast package-scoped AudioCache
 * events. A load/save chain keyed on file names swaps in a different cache file only after the
 * current one has gone through a save. onCreate must register the receivers before any result
 * broadcasts can be handled.
 */
package com.fennorex.aghanimihjdi201;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file whose contents are now in memory; empty means nothing has been
     * loaded, which lets requestLoad load directly without saving first.
     */
    private String loadedFileName;
    /**
     * File name of the load in flight; loader broadcasts carrying any other name are ignored, and
     * a second request for the same name is dropped while this is set.
     */
    private String loadingFileName;
    /**
     * File to load once the save of the current file finishes, whether it succeeds, is cancelled
     * or fails; empty when no load is waiting.
     */
    private String pendingFileName;
    /**
     * File name of the save in flight; saver broadcasts for other names are ignored, and saveCache
     * skips a repeat request for this name.
     */
    private String savingFileName;

    private boolean loading;
    private boolean saving;

    /**
     * Becomes null only in onDestroy, which is why every delegate below checks it and returns an
     * empty value instead.
     */
    private CacheStore cache;
    /**
     * External listener that the cache's own listener calls after broadcasting each status change;
     * it may be null.
     */
    private CacheListener listener;

    private final Handler handler;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The empty cache created here lets the delegates answer before onCreate runs; onCreate
     * replaces it only if it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        super();

        loadedFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * Stores the external listener only; it is never attached to the cache directly, so it keeps
     * working after a loaded cache replaces the old one.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(url, progress, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setPath(String url, String path) {
        if (cache != null) {
            cache.setPath(url, path);
        }
    }

    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    /**
     * The fallbacks (CacheItem.empty(), NONE, false, "") are what callers get after onDestroy has
     * cleared the cache.
     */
    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        return cache != null && cache.containsItem(key);
    }

    @Override
    public final boolean isCached(String url) {
        return cache != null && cache.isCached(url);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String generatePath(String url) {
        return cache != null ? cache.generatePath(url) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Skips empty names, a released cache and a repeat of the save already in flight. The whole
     * map goes in the intent as an AudioCacheMap, so the store must be that type at this point.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null &&
            !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.fennorex.aghanimihjdi201.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Package-private so the saver receiver can start a queued load. A load for the name already
     * being loaded is dropped rather than started twice.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null &&
            !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fennorex.aghanimihjdi201.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);

            // A direct load of the queued file satisfies the queue, so it is cleared and a later
            // save result will not load the file again.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    // A different cache file is loaded only after the current one has been saved.
    public final void requestLoad(String filename) {
        // A null name throws here, so callers must pass non-null. For example, with "a.dat"
        // loaded, asking for "b.dat" queues it and saves "a.dat", and the saver receiver loads
        // "b.dat" when that save reports back. If a save of "a.dat" is already running, saveCache
        // does nothing, but that save's result still starts the queued load. Asking for the loaded
        // name again only cancels a queued load.
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(loadedFileName)) {
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already present or a download has been started. It returns
     * false for a null or empty URL, a released cache, or storage that is not available.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if (cache != null && url != null && url.length() > 0) {
            // Being cached is not enough: if the recorded file no longer exists on disk, control
            // falls through and the URL is downloaded again.
            if (!overwrite && cache.isCached(url)) {
                String path = cache.getPath(url);
                // The existing file is reused: the status is set to READY and ALREADY_IN_CACHE is
                // sent with the path and the caller's autoplay flag.
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.setPackage(getPackageName());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", url);
                    intent.putExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH", path);
                    intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Items move to QUEUED first; the downloader's broadcasts later move them to
            // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR through FileDownloaderReceiver.
            if (CacheSettings.isStorageAvailable()) {
                cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created before the path is generated, so the downloader
                // can write into it.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.generatePath(url);
                cache.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", url);
                intent.putExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.fennorex.aghanimihjdi201.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", autoplay);
                // The downloader's own overwrite flag is always false; the caller's overwrite
                // choice only decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.fennorex.aghanimihjdi201.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.fennorex.aghanimihjdi201.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request sent to FileDownloader;
     * QUEUED items and every other status are left alone.
     */
    public final void cancelDownload(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(url);
            if (status != CacheItem.CacheStatus.QUEUED) {
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.fennorex.aghanimihjdi201.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", url);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The result is true as soon as a cached item is found with storage available, before the file
     * is actually removed. The deletion outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String url) {
        boolean result = false;

        if (cache != null && url != null && url.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(url)) {
                    result = true;
                    final String path = cache.getPath(url);

                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // FileDeleteTask removes the file off this call, and its callback
                            // updates the item and reports the outcome.
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                            // A deleted file leaves the item in the cache marked
                                            // not downloaded with status READY, so a later
                                            // download call fetches it again.
                                            if (deleted) {
                                                cache.setDownloaded(url, false);
                                                cache.setStatus(url, CacheItem.CacheStatus.READY);
                                                Intent intent = new Intent();
                                                intent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.DELETED");
                                                intent.setPackage(getPackageName());
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", url);
                                                intent.putExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH", path);
                                                AudioCacheService.this.sendBroadcast(intent);
                                            } else {
                                                // On failure the item keeps its downloaded state,
                                                // and the error broadcast carries a formatted
                                                // message containing the path.
                                                String message = getString(R.string.unable_to_delete_file,
                                                        path);
                                                Intent intent = new Intent();
                                                intent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.ERROR");
                                                intent.setPackage(getPackageName());
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE", message);
                                                intent.putExtra("com.fennorex.aghanimihjdi201.extra.FILE", url);
                                                AudioCacheService.this.sendBroadcast(intent);
                                            }
                                        }
                                    }
                            );

                            deleteTask.execute(path);
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // broadcast is sent.
                            cache.setDownloaded(url, false);
                            cache.setStatus(url, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null action throws here, so every start intent must carry one of the actions below.
        final String action = intent.getAction();

        if (action.equals("com.fennorex.aghanimihjdi201.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.fennorex.aghanimihjdi201.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE without a file name fall back to the same default
                // cache file, so the two pair up by default.
                filename = "com.fennorex.aghanimihjdi201_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.fennorex.aghanimihjdi201.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.fennorex.aghanimihjdi201_cache.dat";
            }
            loadCache(filename);
        } else if  (action.equals("com.fennorex.aghanimihjdi201.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if  (action.equals("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fennorex.aghanimihjdi201.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false));
        } else if  (action.equals("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not restart the service on its own if it is
        // killed, and the cache state is not rebuilt.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * The status is sent as its enum name, so receivers must map the string back with valueOf.
     */
    final void broadcastStatus(String url, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.STATUS_CHANGE");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.aghanimihjdi201.extra.STATUS", status.name());
        intent.putExtra("com.fennorex.aghanimihjdi201.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when a load or save fails or
     * the downloader gives no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.aghanimihjdi201.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations; receivers can only tell them apart by the file
     * name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.CANCELLED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.aghanimihjdi201.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    /**
     * Shared by the service's three receivers. They are only meant to hear broadcasts from the
     * app's own helper services.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the flag form is used, and RECEIVER_NOT_EXPORTED stops other apps from
        // delivering these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // A cache released by an earlier onDestroy, or left as the shared EMPTY instance, is
        // replaced with a fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is first broadcast as STATUS_CHANGE and then passed to the external
        // listener. A cache from the loader gets the same wiring in AudioCacheLoaderReceiver.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.CacheStatus status) {
                broadcastStatus(url, status);
                if (listener != null) {
                    listener.onStatusChanged(url, status);
                }
            }
        });
        // Each receiver is registered only if its field is null; onDestroy clears the fields, so a
        // later onCreate registers them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(this, downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, filter);
                // Save and load state is reset along with registration, so a result from before a
                // restart cannot match a current operation.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast can touch the cache after it is
     * released below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Resetting savingFileName above makes this final save go ahead even if a save of the same
        // file was in flight. The save must run before the cache is cleared, because it puts the
        // map into the intent.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // Clearing the listener first stops the released map from calling back into this service.
        cache = null;
    }

    /**
     * Handles the loader's results, acting only on broadcasts for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
                // Comparing with loadingFileName drops results of older or unrelated loads; a
                // LOADED after onDestroy's reset never matches.
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The loaded map replaces the in-memory cache outright, so entries held only
                    // in memory are dropped; requestLoad saves them first.
                    cache = intent.getParcelableExtra("com.fennorex.aghanimihjdi201.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map has no listener of its own, so the broadcast-and-forward wiring
                    // from onCreate is installed again here.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String url, CacheItem.CacheStatus status) {
                            broadcastStatus(url, status);
                            if (listener != null) {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });
                    Intent loadBroadcast = new Intent();
                    loadBroadcast.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.LOADED");
                    loadBroadcast.setPackage(getPackageName());
                    loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcast.putExtra("com.fennorex.aghanimihjdi201.extra.FILENAME", filename);
                    sendBroadcast(loadBroadcast);
                    // The load state is cleared only after LOADED has been sent, so a load started
                    // by a receiver of that broadcast is not dropped as a duplicate.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
                // A cancelled or failed load leaves the previous cache and loadedFileName in
                // place.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results. Any matching result, whether saved, cancelled or failed, ends
     * the save and starts the load queued by requestLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
                // Saver results for a file other than the one in flight are ignored, such as a
                // stale result after onDestroy reset savingFileName.
                if (filename != null && filename.equals(savingFileName)) {
                    Intent saveBroadcast = new Intent();
                    saveBroadcast.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.SAVED");
                    saveBroadcast.setPackage(getPackageName());
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra("com.fennorex.aghanimihjdi201.extra.FILENAME", filename);
                    sendBroadcast(saveBroadcast);
                    saving = false;
                    savingFileName = "";
                    // The save state is cleared before loadCache, and the queued name is cleared
                    // after it, so the load starts once and is not queued again.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save still lets the queued load go ahead, so unsaved changes in the old
                // cache can be replaced.
                String filename = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns the downloader's progress broadcasts into item status changes and AudioCache events.
     * URLs missing from the cache are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Checked with containsItem so that a download for an item no longer in the
                    // cache, for instance after a different cache file was loaded, does not
                    // recreate an entry.
                    if (cache.containsItem(from)) {
                        String to = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.setPackage(getPackageName());
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", from);
                        downloadIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH", to);
                        sendBroadcast(downloadIntent);
                    }
                }
            }
            // This is a separate if rather than an else-if, but an intent has one action, so at
            // most one branch runs.
            if ("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        String to = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already sees the file marked as present.
                        cache.setDownloaded(from, true);
                        cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay flag given to download() comes back from the downloader and
                        // is passed on, so the listener can start playback.
                        boolean autoplay = intent.getBooleanExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY",
                                false);

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.DOWNLOADED");
                        downloadIntent.setPackage(getPackageName());
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", from);
                        downloadIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TO_PATH", to);
                        downloadIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadIntent);
                    }
                }
            } else if ("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        // A cancelled download only changes the item's status; no AudioCache event
                        // is sent from this branch.
                        cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.fennorex.aghanimihjdi201.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.containsItem(from)) {
                        cache.setStatus(from, CacheItem.CacheStatus.ERROR);

                        String error = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");

                        // The downloader's message is passed on with the URL when present;
                        // otherwise the generic error with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fennorex.aghanimihjdi201.AudioCache.broadcast.ERROR");
                            errorIntent.setPackage(getPackageName());
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FILE", from);
                            sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

}
