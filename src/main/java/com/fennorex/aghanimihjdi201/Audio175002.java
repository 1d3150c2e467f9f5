package com.fennorex.aghanimihjdi201;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio175002 extends AndromoActivity
                                      implements View.OnClickListener,
                                                 TrackListAdapter.TrackClickListener,
                                                 TrackListAdapter.TrackContextMenuListener {
    /**
     * Background color for the music controls, taken from the toolbar's vibrant swatch once it is
     * ready; stays 0 until then.
     */
    private int toolbarColor;
    /**
     * Resource id of the fallback share text; -1 means not resolved yet, and onCreate fills it
     * from AppStrings.getDefaultTextResId before any share can run.
     */
    int defaultTextResId = -1;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists,
     * and saved across recreation so the menu matches after rotation.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request and clears it.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played as soon as both the playlist and the bound service are
     * available; onServiceConnected and refreshList each check it and clear it after starting
     * playback.
     */
    private boolean refreshPending;
    /**
     * The activity's own playlist; it can be replaced by the service's equal copy on connect, or
     * by a list delivered through PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept so it can be saved in the instance state and shown
     * again after recreation.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation captured in onCreate; -1 until a display is available.
     */
    private int rotation = -1;
    /**
     * Cache service instance, set only while cacheConnection is connected; CacheRefreshTask and
     * several context menu actions read it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background task reconciling cache entries; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    // Used by isParentReachable
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    private static boolean resumeEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionRef;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean stateRetained;
    /**
     * Whether the track arrays must be expanded by the playlist manager; decides whether onRestart
     * reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read back in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, saved on recreation and restored after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; an empty or null value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is parceled into the instance state so a fetch
     * interrupted by recreation can be started again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoLoader infoLoadTask;
    /**
     * A track uri for which Shoutcast info is skipped; isNewHtml compares against it exactly.
     * Declared volatile so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Lazily looked-up views; a null reference makes the next setter look the view up again, and
     * playTrack nulls titleText so updateSeekBar reloads the now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleText;
    private TextView elapsedText;
    private TextView totalText;
    /**
     * Request code and track index carried across permission dialogs and the write-settings
     * screen; -1 in both means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast so a new message replaces the current one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyThemeColors overwrites both in onCreate and again when
     * the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Bound playback service; onDestroy drops the reference.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService returns so a second onStart cannot bind again while
     * the connection is still pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Switches for the context menu entries and the share action; each is checked both when
     * building menus and when handling selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility the next blink tick applies to the elapsed time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from loader
     * callbacks run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh item of the options menu, or null when the menu has not been created or the item was
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reconciles the activity's playlist with the one the service holds each time the service
     * connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder binder) {
            // The binder is this app's LocalBinder, from which the service instance is taken.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;

            // The seek bar can only be enabled and filled now that audioService is set.
            updateSeekBar();
            // Resume the blinking elapsed time when reconnecting to a paused service.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Hand our playlist to the service if it has none;
            // adopt the service's copy if it plays ours
            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes our playlist at index 0 without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already plays an equal list, the activity adopts the
                    // service's object so both share the same current index and state, and the
                    // adapter is pointed at it so row highlighting follows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        // Replace the adapter's playlist
                        TrackListAdapter adapter
                                = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A first-track play requested earlier could not run without the service; run it
                // now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the stored modes rather than from either playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder binder) {
            // Once connected, the cache service is asked to load its state from this screen's
            // cache file.
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;

            cacheService.requestLoad("Audio175002_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };
    /**
     * Blinker calls this runnable on each tick; each call flips the elapsed time text between
     * visible and invisible, so two ticks make one blink.
     */
    private Blinker blinkHelper = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    // Toggle the elapsed time's visibility to make it blink
                    if (elapsedText != null) {
                        if (blinkVisible) {
                            elapsedText.setVisibility(View.VISIBLE);
                        }
                        else {
                            elapsedText.setVisibility(View.INVISIBLE);
                        }
                        // Flip after applying so the next tick shows the opposite state.
                        blinkVisible = (!blinkVisible);
                    }
                }
            }
    );

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms for as long as
     * the service reports playing; once playback stops, or onStop nulls seekBar, the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background reconciliation of cache entries with the preferences, the files on disk and the
     * service's playback state; the activity field must be set before execute. Returns a Boolean
     * that tells onPostExecute whether any entry changed and the list needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio175002 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // return value
            boolean updateUI = false;
            // Nothing to reconcile without both a playlist and a cache service; the result then
            // stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Check preferences
                boolean keepDownloads = CacheSettings.isCachingEnabled();
                boolean autoDownload
                        = CacheSettings.isQueueDownloadsEnabled();
                if (activity.audioService != null) {
                    // Lookup the current track
                    boolean isOurPlaylist
                            = activity.playlist
                                          .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isOurPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack
                                    = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                        uri);
                                // A downloaded flag survives only if caching is on and the file
                                // still exists; for example, with caching off every downloaded
                                // entry is cleared and updateUI becomes true.
                                if (cacheItem.downloaded) {
                                    if (! keepDownloads
                                                || ! activity.cachedFileExists(uri)) {
                                        activity.cacheService.setDownloaded(
                                                uri, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are downloaded only for downloadable, non-live
                                // items, using the same arguments as the context menu's
                                // download-without-playing action.
                                if (autoDownload
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable()
                                            && ! item.source.isLiveStream()) {
                                        activity.cacheService.download(
                                                item.uri, false, false);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING status is stale unless this is the
                                    // current track of our playlist, so it is reset to STOPPED.
                                    if (status == CacheItem.CacheStatus.PLAYING
                                            || status == CacheItem.CacheStatus.STREAMING) {
                                        if (! isOurPlaylist
                                                    || ! isCurrentTrack) {
                                            activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheStatus.STOPPED);
                                            updateUI = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status is rewritten from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves it unchanged.
                            if (isOurPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheStatus.STREAMING);
                                            updateUI = true;
                                        }
                                        else {
                                            activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheStatus.PLAYING);
                                            updateUI = true;
                                        }
                                    }
                                    else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.setStatus(
                                                    uri, CacheItem.CacheStatus.PAUSED);
                                            updateUI = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Service not ready; only check downloaded flags
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                        uri);
                                if (cacheItem.downloaded) {
                                    if (! keepDownloads
                                                || ! activity.cachedFileExists(uri)) {
                                        activity.cacheService.setDownloaded(
                                                uri, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(updateUI);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUI = (Boolean) result;

            // Results of a cancelled run are dropped so a stopped activity does not redraw its
            // list.
            if (!isCancelled()) {
                if (updateUI) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter
                                = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Uses the shared static checker so the lookup state is kept across instances of this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Called with the colors taken from the toolbar palette; -1 means no vibrant color was found.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor,
                                        int vibrantAccentColor) {
        // Set the music controls background to the vibrant color
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls
                    = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // applyThemeColors treats -1 as no swatch and falls back to colors from the toolbar theme.
        applyThemeColors(vibrantAccentColor);
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, then the uri when it is shareable, wrapped in the listening_to string. For
     * example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; title
     * "Song" with only album "B" gives "Song (B)". An item without a title shares its uri alone,
     * and a null item yields the wrapper around an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String title = text;
                String artist = item.artist;
                String album = item.album;
                String date = item.year;

                // Show any available metadata after the title
                boolean artistExists
                        = (artist != null && artist.length() > 0);
                boolean albumExists
                        = (album != null && album.length() > 0);
                boolean dateExists
                        = (date != null && date.length() > 0);

                // Parentheses are added only when at least one of artist, album and year is
                // present, so a bare title stays as it is.
                if (artistExists || albumExists || dateExists) {
                    text = title + " (";
                    if (artistExists) {
                        text += artist;
                        if (albumExists) {
                            text += ", " + album;
                        }
                        if (dateExists) {
                            text += ", " + date;
                        }
                    }
                    else {
                        if (albumExists) {
                            text += album;
                            if (dateExists) {
                                text += ", " + date;
                            }
                        }
                        else {
                            if (dateExists) {
                                text += date;
                            }
                        }
                    }
                    text += ")";
                }
                // The shareable uri is appended after a space, only in the titled branch; the
                // untitled branch already uses the uri as the whole text.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // No title; use the url
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Records the request code and track index so the permission callbacks can finish the job
     * later, then either asks for storage write permission or acts at once. Codes 1, 2 and 3
     * select ringtone, notification and alarm, matching the context menu group ids.
     */
    private void startPermissionFlow(int requestCode,
                                     int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio175002.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // User doesn't want to do this - reset
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelled - reset pending state
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message, onClick, onCancel);
            }
            else {
                // No explanation; just ask again
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is granted; use it immediately
            switch (requestCode) {
                // Codes outside 1 to 3 do nothing, but the pending state is still cleared below.
                case 1:
                    setRingtoneOfType(trackIndex,
                                       RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex,
                                       RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackIndex,
                                       RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset pending state.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes the ringtone request stored by startPermissionFlow; only the first result is
     * checked because a single permission was requested. An empty result array, as when the
     * request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex,
                                       RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex,
                                       RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex,
                                       RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset pending state (regardless of result)
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From Android M on, changing ringtones needs the write-settings grant; earlier versions have
     * no such check.
     */
    private boolean canWriteSettings(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            // Earlier versions do not require permission
            return true;
        }
    }
    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult then continues into startPermissionFlow, so
     * storage permission is asked only after write-settings access exists.
     */
    private void startSettingsPermissionFlow(int requestCode,
                                             int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick
                = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.fennorex.aghanimihjdi201"));
                                Audio175002.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                // User doesn't want to enable this - reset pending state
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancel
                = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelled - reset pending state
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(
                R.string.write_settings_permission_request);
        showPermissionDialog(message, onClick, onCancel);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing with back or outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Request code 50 is the return from the write-settings screen; if access is now granted and a
     * request is pending, the storage permission flow resumes with the same code and index,
     * otherwise the pending state is cleared. Every result is also passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50: {
                // Returning from the ACTION_MANAGE_WRITE_SETTINGS screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {
                        startPermissionFlow(pendingRequestCode,
                                            pendingTrackIndex);
                    }
                }
                else {
                    // Write settings permission not granted; reset pending state.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and that a ringtone is only set on a device with telephony;
     * each failure shows its own toast. On success SetRingtoneService is started with the item,
     * the playlist folder and the type, and it reports back by broadcast.
     */
    private void setRingtoneOfType(final int trackIndex,
                                   final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item
                        = (playlist.isValidIndex(trackIndex)
                                   ? playlist.getItem(trackIndex)
                                   : null);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(
                                               R.string.unable_to_set_live_stream,
                                               ringtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else {
                        if (! isCellularPhone()
                                    && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM",
                                            item);
                            intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(
                                   R.string.unable_to_set_no_external_storage,
                                   ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, so callers pass only alarm, notification or ringtone.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * False without a cache service or for a null or empty uri; otherwise true only when the cache
     * service's path for the uri names an existing file.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null
                && uri != null
                && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Asks the playlist manager to write the playlist to its JSON file; the playlist object itself
     * is handed over through the static setter rather than in the intent, so the setter must run
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.SAVE",
                                   null, this,
                                   Audio175002_PlaylistManager.class);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME",
                        "Audio175002_playlist.json");
        Audio175002_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playback state
     * name and current index in the activity's private preferences; refreshList scrolls back to
     * the stored row. Nothing is written when the layout manager does not exist yet.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.LOAD",
                                   null, this,
                                   Audio175002_PlaylistManager.class);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME",
                        "Audio175002_playlist.json");
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Starts a fresh expansion of the track arrays by the playlist manager. A playlist carrying
     * the key, the stored shuffle and repeat modes and this class name is handed over through the
     * static setter, the four resource array ids travel in the intent, and the manager is asked to
     * save after expanding. Refresh progress is shown until an EXPANDED or ERROR_EXPANDING
     * broadcast, or onStop, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio175002_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio175002/playlist_649823_550641_175002";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio175002_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio175002_track_files);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio175002_track_titles);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio175002_track_descriptions);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio175002_track_types);
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME",
                        "Audio175002_playlist.json");
        intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row stored by savePlaylistState.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio175002));
            }
            else {
                // Reset the playlist
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If a refresh is pending, start playing the first track
            if (refreshPending && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);

                if (audioService.isStopped()
                        || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Fills the dialog texts from the item and optional Shoutcast statistics. The check against
     * ShoutcastInfo.empty() compares references, so only that exact placeholder counts as no info.
     * With a song title, the dialog title becomes the item title, a blank line and the song title;
     * the statistics become five lines of status, listeners, peak, maximum and bitrate.
     */
    private void setTrackInfoText(AudioItem item,
                                  ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast
                    = new StringBuilder()
                              .append(shoutcastInfo.online != 0
                                              ? getString(R.string.metadata_status_online)
                                              : getString(R.string.metadata_status_offline))
                              .append(br)
                              .append(getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners))
                              .append(br)
                              .append(getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners))
                              .append(br)
                              .append(getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners))
                              .append(br)
                              .append(getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate))
                              .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so those sections stay hidden in the
        // info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when track info is ready, possibly off the main thread, so the dialog work is posted
     * to the handler; the loader references are dropped first so cancellation no longer targets a
     * finished task.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        infoLoadTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so the next request
                    // creates a fresh one and onPrepareDialog runs again.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    setTrackInfoText(item, shoutcastInfo);
                    // A newly fetched dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Start playing the selected track
     * @param position 0-based position of the track to play
     */
    private void playTrack(int position) {
        // Marks the track as current in the activity's list even when no service is bound yet, so
        // the selection is kept.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so recyclerView must already exist; without an
        // item or a service nothing is played.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item
                = (adapter != null
                           ? (AudioItem) adapter.getItem(position)
                           : null);
        if (item != null && audioService != null) {
            // The service receives the activity's playlist, and the position to play travels in
            // the TRACK_INDEX extra of the play intent.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
            playIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Set to null so the title is looked up again
            titleText = null;

            // Binding with the play intent connects a service that was not bound yet; otherwise
            // the seek bar is refreshed straight away.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onPause() {
        // Saving here keeps the scroll position and current track even if the process is killed
        // after the activity leaves the foreground.
        super.onPause();

        // Save playlist state (i.e. scroll position, current track)
        savePlaylistState();

        // A configuration change sets this again in onRetainCustomNonConfigurationInstance.
        stateRetained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Serialize the information currently being retrieved
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; if the dialog is not showing, the
        // last stored value is saved instead.
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save menu item state for rotation
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);
        savedInstanceState.putString("StatusText",
                                      statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService  != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is not reshuffled when it holds the same tracks as ours, which
            // was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;
                if (playlist != null) {
                    isSame = servicePlaylist.hasSameTracks(playlist);
                }
                if (! isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings
                = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Redraws the shuffle button: SHUFFLE tints it with primaryColor, any other mode resets the
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle
                = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, redraws the indicator and
     * stores the mode under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings
                = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Redraws the repeat button: ONE_TRACK shows the repeat-one drawable, ONE_TRACK and ALL_TRACKS
     * are tinted with primaryColor, and OFF or anything else with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat
                = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.resolveColor(
                                    Audio175002.this,
                                    R.attr.colorPrimary));
                    repeat.setColorFilter(
                            primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Draws both indicators from the stored modes, so they match what the menus will show.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Reads the stored shuffle mode with SEQUENTIAL as the default name; Enum.valueOf throws
     * IllegalArgumentException on a stored name that is not a constant. The fallback to the
     * playlist, then the service, then SEQUENTIAL runs only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs
                = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as loadShuffleMode for the repeat mode, with OFF as the default name and as the
     * last fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs
                = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On returning from the background, an expandable playlist is refreshed from the manager's
     * last recorded status: re-expanded when it was EXPANDED, reloaded when SAVED and less than
     * one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus state = Audio175002_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is younger than one day
                long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
            }
        }
    }

    /**
     * Cancels an in-flight info fetch, drops the service reference and stops the blinker so no
     * work keeps running against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkHelper.stop();
    }

    /**
     * Binds the playback service, registers the receivers for service, ringtone and playlist
     * broadcasts, and refreshes the seek bar; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preference is re-read on each start so a change made elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start AudioService service and bind to it,
        // if it's not already running
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.fennorex.aghanimihjdi201.audio.action.START",
                                              null, this, AudioService.class);
            serviceIntent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);

        }

        // Listen for changes in playback state
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.aghanimihjdi201.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio175002.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio175002.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio175002.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // Shows current playback immediately in case the service was already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding.
        if (playlistExpandable
                    && ! Audio175002_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a binding that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping cached views makes the next onStart look them up again and stops the progress
        // runnable chain.
        titleText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Ignores null or empty text; the single toast is created lazily and reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button is shown only when playing is true and the service plays this screen's
     * playlist; in every other case the play button is shown. For example, playback of another
     * screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hide = false;
        if (playing) {
            hide = isPlayingOurPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping requires the elapsed text view, and it is forced visible afterwards so the blink
     * can never end in the hidden state.
     */
    private void stopBlinking() {
        if (blinkHelper != null && elapsedText != null) {
            blinkHelper.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero, looking the seek bar up if it was dropped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the options menu; items not handled here fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // Share text comes first from the service's now-playing text and current item,
                // then from the playlist's selected item, and finally from the default text.
                if (audioService != null
                        && audioService.hasTrack()) {
                    // Audio service is active; get the currently playing item
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null
                            && itemTitle.length() > 0
                            && ! itemTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += audioItem.uri;
                        }
                    }
                }
                else {
                    // Try the playlist; use the selected item
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (trackText.length() == 0) {
                    // Fall back to supplied default
                    String defaultTitle = AppStrings.getText(
                            Audio175002.this, defaultTextResId);
                    trackText = getString(R.string.listening_to, defaultTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

            // Refresh stores the scroll position first, so the re-expanded list scrolls back to it
            // in refreshList.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu need a playlist; without one the item is passed to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Only reports that there is no current track; nothing is scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG)
                     .show();

                processed = true;
                break;
            }

            default: {
                break;
            }
        }

        return (processed
                        ? processed
                        : super.onOptionsItemSelected(item));
    }

    /**
     * Builds the controls and list, restores any saved state, then gets the playlist either by
     * asking the manager to load or expand it, or by building it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio175002_activity_title);

        // Inflate the media controls; hide the stub if nothing was inflated
        ViewStub stub
                = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle
                = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat
                = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The layout must contain the recycler, since the next call dereferences it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The RecyclerView allows LayoutManagers to handle the positioning logic
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextResId == -1) {
            defaultTextResId = AppStrings.getDefaultTextResId(this);
        }

        // True when a track info fetch or dialog was active before recreation; it changes how old
        // a saved playlist may be.
        boolean trackInfoRestored = false;
        if (savedInstanceState != null) {
            // Read saved state and use it to set the content
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRestored = (pendingTrackItem != null || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the rest of the activity state
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // The manager is idle, so this activity decides how to obtain the playlist.
        if (! Audio175002_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio175002_track_types,
                                              R.array.Audio175002_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to one day old,
                // unless track info was being shown
                long maxPlaylistAge = (! showingTrackInfo && ! trackInfoRestored
                                               ? DateUtils.DAY_IN_MILLIS
                                               : 0L);
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Create playlist from provided array contents
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio175002/playlist_649823_550641_175002";
                expander.withResources(this,
                                              R.array.Audio175002_track_files,
                                              R.array.Audio175002_track_titles,
                                              R.array.Audio175002_track_descriptions,
                                              R.array.Audio175002_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // The manager is still busy from an earlier instance; its result arrives as a
            // broadcast once onStart registers the receiver. Only a fresh launch recomputes the
            // flags, since a recreated one restored them above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio175002_track_types,
                                                  R.array.Audio175002_track_files);
            }
            boolean isExpanding
                    = Audio175002_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshProgress();
            }
        }

        // Allows changing system audio volume using the buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme colors until the toolbar swatch supplies a vibrant accent.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the vibrant accent, or from the toolbar theme when it is -1, then
     * derives accentColor from the toolbar theme with primaryColor as the fallback. Playback
     * buttons and time texts are tinted with primaryColor; shuffle and repeat with accentColor.
     */
    private void applyThemeColors(int vibrantAccent) {
        if (vibrantAccent == -1) {
            int toolbar_theme = ThemeUtils.getAttributeResourceId(
                    this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute primaryColor keeps its previous value.
            if (toolbar_theme != 0) {
                Context toolbarContext
                        = ThemeUtils.resolveTheme(this, toolbar_theme);
                primaryColor = ThemeUtils.getColor(toolbarContext);
            }
        }
        else {
            primaryColor = vibrantAccent;
        }

        // Use accent color for non-highlighted buttons
        accentColor = primaryColor;
        int toolbar_theme = ThemeUtils.getAttributeResourceId(
                this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            Context toolbarContext
                    = ThemeUtils.resolveTheme(this, toolbar_theme);
            accentColor = ThemeUtils.getColor(toolbarContext, primaryColor);
        }

        // Tint playback controls to the primary color
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title
                = findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }
        TextView track_elapsed_time
                = findViewById(R.id.time_current);
        if (track_elapsed_time != null) {
            track_elapsed_time.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Tint mode buttons to the accent color
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime
                = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle menu setup
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleId
                        = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                   ? R.id.shuffle_mode_off
                                   : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat menu setup
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the control buttons; play, pause and stop go to the service as intents, while
     * previous and next go to the service only when it plays our list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start the playback service
                if (audioService != null) {
                    // The service is given our playlist and the list's current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                boolean onService = isPlayingOurPlaylist();
                if (onService) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // When the service plays another list, previous and next only move the
                    // selection in our list and redraw the rows.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
            else if (id == R.id.next) {
                boolean onService = isPlayingOurPlaylist();
                if (onService) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switch to shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Set to sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;

                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;

                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a track's context menu; each entry's group id selects the action and its item id
     * carries the track position, which onContextItemSelected reads back. Group 6 is track info, 1
     * ringtone (telephony devices only), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                          int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                // Provide the generic title
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the track position; an item
     * id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean processed;
        if (id != - 1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; when missing, its flow runs and
                        // later continues into the storage permission flow.
                        if (canWriteSettings()) {
                            startPermissionFlow(1, id);
                        }
                        else {
                            startSettingsPermissionFlow(1, id);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startPermissionFlow(2, id);
                        }
                        else {
                            startSettingsPermissionFlow(2, id);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startPermissionFlow(3, id);
                        }
                        else {
                            startSettingsPermissionFlow(3, id);
                        }
                    }
                    break;

                case 4: {
                    // Share the selected track
                    if (shareMenuEnabled) {
                        // intent stays null on any failure, so the chooser is started only for a
                        // valid item.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    String defaultTitle = AppStrings.getText(
                                            Audio175002.this, defaultTextResId);
                                    shareText = getString(R.string.listening_to,
                                                          defaultTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual info loader.
                case 6:
                    // Track info; the progress dialog starts loading it
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.source.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null
                                && item.isDownloadable()
                                && ! item.source.isLiveStream()) {
                            // With the cache service bound the download is requested directly and
                            // the break leaves the switch; otherwise an intent starts
                            // AudioCacheService with the uri and the autoplay flag.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(
                                    "com.fennorex.aghanimihjdi201.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null
                                && item.isDownloadable()
                                && ! item.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(
                                    "com.fennorex.aghanimihjdi201.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    // Cancel the download of the selected item
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(id);
                    break;

                case 15:
                    playTrack(id);
                    break;

                // Pause and stop act only when the service plays our list and the chosen row is
                // its current track.
                case 16:
                    // Pause, if this is the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop, if this is the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass()));
                    }
                    break;

                // Resetting the play position seeks the service to 0 when the row is the current
                // track of our list, and clears the cached progress for the uri; the rows are
                // redrawn only if something changed.
                case 18:
                    // Reset the play position of the selected item
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file of the selected item
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // As with downloads, a bound cache service deletes directly; otherwise
                            // a DELETE intent carries the uri to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(
                                    "com.fennorex.aghanimihjdi201.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            processed = true;
        }
        else {
            processed = super.onContextItemSelected(menuItem);
        }

        return processed;
    }

    /**
     * False without a bound service or a playlist; otherwise whether the service's list is the
     * same as ours.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playingOurs = false;
        if (audioService != null) {
            if (playlist != null) {
                playingOurs = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return playingOurs;
    }

    /**
     * Makes the given playlist the service's playlist, keeping the
     * service's current track and state where it plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // If the service holds a list that matches neither the activity's list nor the new
                // one, it is left alone so playback of another list is not replaced.
                if (! current.matches(playlist)) {
                    if (! current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by uri, with -1 when nothing is playing.
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || ! AudioItem.sameTrack(current.getItem(index),
                                                     audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }


    /**
     * Creates the two track info dialogs; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Each creation inflates a new view, and onPrepareDialog fills that view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build content
                android.support.v7.app.AlertDialog.Builder alert
                        = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alert.setTitle(R.string.audio_context_menu_track_info)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public final void onClick(DialogInterface dialog,
                                                            int which) {
                                      // Both OK and cancel clear the flag, so the dialog is not
                                      // reopened after recreation.
                                      showingTrackInfo = false;
                                  }
                              })
                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public final void onCancel(DialogInterface dialog) {
                                      showingTrackInfo = false;
                                  }
                              })
                              .create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(Audio175002.this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog, so the next request
                // creates a new one and its onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (infoLoadTask != null) {
                                    infoLoadTask.cancel(true);
                                    infoLoadTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts loading the track info
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section is shown only when its text is non-empty and hidden, heading and
                // divider included, when it is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView
                            = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView
                            = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView
                            = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView
                            = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView
                            = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView
                            = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            ScrollView scrollView
                                    = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling earlier could be clamped to the old content height.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                // Restore the saved scroll position
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Preparing the progress dialog is what starts a fetch; each branch either starts a
            // loader or posts a result to the handler.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Live streams fetch Shoutcast statistics unless the uri equals
                        // lastBadHtml, in which case the dialog opens without them.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            AudioResultListener listener
                                    = new AudioResultListener(this, item);

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoLoadTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        TrackInfoCallback callback
                                = new TrackInfoCallback(this, item);

                        // Asset tracks are read from a file descriptor inside the app's assets;
                        // for example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while
                        // an empty or null folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoLoadTask = task;

                            try {
                                // Prefix the folder if present
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String assetPath
                                        = (folder != null && ! "".equals(folder)
                                                   ? folder + "/" + uri
                                                   : uri);
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the loader state is cleared and a
                                // task is posted that shows the dialog without the asset's
                                // metadata.
                                e.printStackTrace();

                                infoLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackDialogTask(this, item));
                                }
                            }
                        }
                        else {
                            // Fetch metadata from the remote source.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoLoadTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * False for null, and otherwise true unless the text equals lastBadHtml exactly.
     */
    private boolean isNewHtml(String html) {
        // New unless it exactly matches the last bad one
        boolean isNew = false;
        if (html != null) {
            isNew = (! html.equals(lastBadHtml));
        }
        return isNew;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean isCellularPhone() {
        boolean isCellular = true;
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isCellular = (telephonyManager.getPhoneType()
                                  != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isCellular;
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (this.titleText == null) {
            this.titleText = findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            titleText.setText(title);
        }
    }

    private void setElapsedText(String text) {
        if (this.elapsedText == null) {
            this.elapsedText = findViewById(R.id.time_current);
        }
        if (this.elapsedText != null) {
            elapsedText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalText == null) {
            this.totalText = findViewById(R.id.time_total);
        }
        if (this.totalText != null) {
            totalText.setText(text);
        }
    }

    private void showRefreshProgress() {
        // If the menu item does not exist yet, progressPending remembers the request and
        // onCreateOptionsMenu replays it. The flag is saved across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                                         R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // Start the progress once the menu item exists
            progressPending = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Inflates the options menu; share is shown as an action when enabled, and refresh is kept
     * only when the playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu,
                             menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // A progress request made before the menu existed is replayed now that the item is
            // available.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The AndromoActivity variant of super is given the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays our
     * playlist; otherwise it is disabled and left unchanged.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the duration, so progress values are positions in the same
                    // units the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only after playTrack or onStop dropped
                    // titleText, so broadcast titles are not overwritten on every refresh.
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    // -1 from the service means no position or no duration, shown as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setElapsedText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Start tracking time
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Listen for seek
                SeekBar.OnSeekBarChangeListener listener
                        = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only when the service plays our list; the
                        // elapsed text still follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                // Called last so the buttons reflect the state read above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Manages service broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // list's playback never changes these controls.
            if (isPlayingOurPlaylist()) {
                if ("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the current state
                    String stateName = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");

                    intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a null or unknown state name, so the service must
                    // always include a valid STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and pause button and resets the position,
                        // before any progress is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedText("0:00");
                            break;

                        // Stopped resets the seek bar and clears the title, except when it shows
                        // the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null
                                        && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused blinks the elapsed time until playing or stopped calls
                        // stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current track's display
                    // follows it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                }
                else if ("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty one is blanked while
                    // the service is stopped, unless no_track is currently shown.
                    if (newText != null && newText.length() != 0) {
                        if (audioService != null
                                    && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && ! statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    else {
                        newText = getString(R.string.no_track);
                    }
                    setTrackTitle(newText);
                }
                else if ("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.fennorex.aghanimihjdi201.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it as it is.
                    String message = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (! "com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles service broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist becomes the activity's list, keeps the stored modes, is reconciled
            // with the service, shown, and saved again.
            if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the old one; it can only be true when audioService is non-null.
                boolean isOurPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        isOurPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio175002_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever was saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Save the list for later
                    savePlaylist();

                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();
                    // Blink the elapsed time if paused
                    if (audioService != null
                            && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as PLAYLIST_LOADED, without saving here, since the expand
                // request already asked the manager to save.
                boolean isOurPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        isOurPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio175002_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (isOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Hide the progress Action if busy
                hideRefreshProgress();
            }
            else if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fennorex.aghanimihjdi201.Audio175002.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the progress Action if busy
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
