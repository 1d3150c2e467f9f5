/*
 * Runs an Android audio playlist screen. It shows a RecyclerView of tracks, transport buttons and
 * a seek bar that drive a separately bound AudioService, plus per-track context actions for
 * setting sounds, sharing, track info, caching and playback control. The Playlist either is built
 * straight from resource arrays in onCreate or, when it can be expanded, comes from
 * Audio175001_PlaylistManager, which is started with load, expand or save intents and answers
 * through PlaylistManagerReceiver broadcasts while the playlist itself passes through the
 * manager's static current-playlist slot. Each new playlist is merged into the service with
 * syncServicePlaylist and shown with refreshList. onStart binds the service and registers the
 * receivers that onStop unregisters, and service broadcasts update the controls only while the
 * service holds this screen's playlist. Shuffle and repeat choices live in shared preferences and
 * are copied into both the activity's and the service's playlist.
 */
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

import com.fennorex.aghanimihjdi201.AudioService.PlaybackState;
import com.fennorex.aghanimihjdi201.CacheItem.CacheStatus;
import com.fennorex.aghanimihjdi201.Playlist.AdvanceReason;
import com.fennorex.aghanimihjdi201.Playlist.ExpandMode;
import com.fennorex.aghanimihjdi201.Playlist.PlaylistExpander;
import com.fennorex.aghanimihjdi201.Playlist.RepeatMode;
import com.fennorex.aghanimihjdi201.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, track-selection and context-menu listener, so the buttons and the
 * TrackListAdapter built in refreshList call straight back into onClick, onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio175001 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id, so the values must stay distinct from each other; as set they
     * cover 1 to 4, 6 and 11 to 19 with no repeats.
     */
    private static final int GROUP_GO_TO = 15;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_FILE = 19;
    /**
     * These three also serve as permission request codes in trySetSound and onRequestPermissionsResult.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * Key set on every PlaylistExpander built here, both in expandPlaylist and in the
     * non-expandable branch of onCreate.
     */
    private static final String AUDIO_PAGE = "Audio175001/playlist_649823_550641_175001";
    /**
     * File name the playlist manager is given for load, expand and save requests, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio175001_playlist.json";
    /**
     * Passed to requestLoad by cacheServiceConnection as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio175001_cache.dat";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It lies
     * outside 1 to 3, the values the set-sound groups use as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * One day. It is passed as the playlist max
     * age when loading.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
    /**
     * Keys in the shared-preferences file that holds the shuffle and repeat settings. Values are
     * enum name() strings, read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Static, so every instance of this screen shares one checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * -1 means not looked up yet; onCreate resolves it once through AppStrings, and both share
     * paths use it for their fallback text.
     */
    int defaultTextResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * A set-sound request waiting on a permission: pendingType holds a GROUP_SET_* value and
     * pendingIndex a track position, both -1 when nothing waits. These two fields carry the
     * request across the rationale dialog, the system permission prompt and the write-settings
     * screen.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set in onServiceConnected and nulled in onDestroy; most callers check it for null because
     * binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * The list shown on screen. It can be a different object from the service's playlist;
     * isPlayingPlaylist and the sync code compare the two with isSameAs.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF, 223 of 255 or about 87 percent opacity; applyColors replaces
     * both from the theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService is called, so onStart and playTrack do not bind
     * again while a connection is pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate which context-menu entries and whether the share action exist; onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Receives the AudioService once binding completes and reconciles the service's playlist with
     * the activity's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service's binder is a LocalBinder exposing service.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            // Reconnecting to a paused service starts the blinking elapsed time so the paused
            // state is visible.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist is given this one with auto-start switched off; a
                // track is only started below when pendingStart is set.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance and points the adapter at it, so the list draws the index and state
                    // the service keeps. A different service playlist is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Plays the first track once the service exists; pendingStart is cleared here or
                // in refreshList, whichever handles it first.
                if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }
            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Hands the cache service its cache file to load once it connects; disconnecting drops
     * cacheLoader along with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Track-info dialog state. These are written into the instance bundle and read back in
     * onCreate, so an open dialog can be refilled with the same text and scroll position after the
     * activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched. A restored non-null value makes onCreate
     * treat the fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Read by isNewHtml and carried through the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager; it decides whether onCreate loads
     * through the manager, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Plays track 0 once both a playlist and the service exist; onCreate clears it, and
     * onServiceConnected and refreshList consume it.
     */
    private boolean pendingStart;
    private boolean retaining;
    /**
     * Each tick flips timeCurrent between visible and hidden; because blinkOn starts false, the
     * first tick hides it. Started while paused; the Stopped, Preparing and Playing broadcasts
     * stop it and make the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * The refresh action item, null before the menu is built or when needRefreshAction removes it.
     * progressActive remembers a spinner request made while it was null so onCreateOptionsMenu can
     * apply it; needRefreshAction decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressActive;
    private boolean needRefreshAction;
    /**
     * Bound to the thread that constructs the activity, the UI thread, so runnables posted here
     * from loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    /**
     * Polls the service once a second while it plays: moves the seek bar and elapsed label, then
     * re-posts itself only if isPlaying is still true, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00 on the label.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedMillis = audioService.getPosition();
                    if (elapsedMillis != -1) {
                        seekBar.setProgress(elapsedMillis);
                        setTimeCurrent(TimeFormatter.format(elapsedMillis));
                    } else {
                        seekBar.setProgress(elapsedMillis);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, so each start after a stop registers fresh ones.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * View lookups cached lazily by their setters. trackTitle and seekBar are nulled in onStop,
     * and playTrack nulls trackTitle so the next updateSeekBar asks the service for the new
     * now-playing text.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds share text for a track. With a title it gives Title (Artist, Album, Year), leaving
     * out absent parts and their commas, then a space and the uri when hasShareableUri is true;
     * without a title it gives just the uri. Example: title Song, no artist, album LP, year 1999
     * gives Song (LP, 1999). A null track contributes an empty part, and the result is always
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlaying = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The parentheses appear only if at least one of the three parts is non-empty, and
                // each branch places commas only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasAlbum) {
                            nowPlaying += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                    }
                    nowPlaying += ")";
                }
                if (track.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                // Untitled tracks fall back to the bare uri, and here the shareable check is not
                // applied.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound (a GROUP_SET_* type), but only once storage
     * write permission is held. type doubles as the permission request code, so
     * onRequestPermissionsResult can resume with pendingIndex.
     */
    private void trySetSound(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // All three sound types need storage write permission; with it the sound is set at once,
        // otherwise the request waits in the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is pressed, and it becomes the
                                // request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio175001.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            // Cancel, and any other button, drops the waiting request, as does
                            // dismissing the dialog in the cancel listener below.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any other type does nothing except clear the pending request.
            switch (type) {
                case GROUP_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after running so a later onActivityResult cannot replay the same request.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * maxAgeMillis is sent as MAX_AGE_MILLISECS. onCreate passes 0 while track info is being
     * restored and PLAYLIST_MAX_AGE_MILLIS otherwise. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        // The action string routes the intent to the manager's load handling; file name and max
        // age travel as extras.
        Intent playlistIntent = new Intent("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.action.LOAD", null, this, Audio175001_PlaylistManager.class);
        playlistIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Turns a fetched item, plus stream statistics when there are any, into the track-info dialog.
     * The loader fields are cleared at once and the view work is posted to the UI handler. Artist,
     * album and year are blanked, so onPrepareDialog hides those rows and shows only the title,
     * the Shoutcast block and the description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog drops the cached progress dialog, so the next request for it
                    // builds a new one.
                    removeDialog(DIALOG_GETTING_INFO);
                    String nl = System.getProperty("line.separator");
                    // empty() is compared by identity, so only that exact instance (or null) hides
                    // the Shoutcast section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream song title goes under the track title after a blank
                        // line; an empty one leaves the track title alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by whether online is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at the top; onSaveInstanceState records the real scroll
                    // position if the dialog is still up when the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the drawable already set and only tints it active; sequential and any other
     * mode reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's, repaints the
     * indicator, stores the choice and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders at once; switching back to SEQUENTIAL only sets the mode
            // here.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    // A service playlist with the same tracks as the activity's is not shuffled
                    // here; one with different tracks gets its own shuffle. When both fields hold
                    // one object, it was already shuffled in the first step.
                    if (servicePlaylist.hasSameTracks(playlist)) {
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleModePref call right after, as in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }

        // The indicator toggle passes a message and the menu entries pass null, so only the toggle
        // shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF tints the plain repeat icon inactive; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself and on the activity's playlist, not on
     * the service's playlist; then it is stored and shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows one of play and pause and hides the other. A playing service only counts when it holds
     * this screen's playlist, so music from another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string other than lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Holds the request in the pending fields, explains, and on OK opens the system page where the
     * user lets this app change system settings. onActivityResult resumes through trySetSound once
     * canWriteSettings turns true.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the page for this app rather than the full list of
                        // apps.
                        settingsIntent.setData(Uri.parse("package:com.fennorex.aghanimihjdi201"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created and reused, so quick repeated messages replace the shown text instead
     * of queueing separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the active color from the toolbar_theme attribute; any other value
     * is used as is. The inactive color starts equal to it and is replaced from the same theme
     * when the attribute resolves. Transport buttons, title and time labels get the active color,
     * and the two mode indicators the inactive one.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(Audio175001.this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            this.activeColor = color;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttributeResourceId(Audio175001.this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        ImageView imgView = findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imgView = findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones, a phone radio, showing a toast at the first failure. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (trackItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio175001.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM", trackItem);
                        ringtoneIntent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio175001.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio175001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeTotal(String timeText) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    /**
     * Starts the track at index through the service. The playlist's current index moves first,
     * even if the later checks fail. Playback needs an adapter item at that position and a
     * connected service; the service gets this playlist with auto-start off and then a play intent
     * carrying TRACK_INDEX. If it is not yet bound it is bound now and onServiceConnected
     * refreshes the seek bar; otherwise the bar is refreshed here.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate before anything can call this.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Makes updateSeekBar fetch the new now-playing text.
            trackTitle = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTimeCurrent(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Rebuilds the playlist from resources through the manager. A base playlist with the stored
     * modes and this class as owner goes into the manager's static slot, then the EXPAND intent
     * names the four resource arrays and asks for a save afterwards. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio175001_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = AUDIO_PAGE;
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();

        // The playlist reaches the manager through this static slot, not through the intent; the
        // receivers read the result back with getCurrentPlaylist.
        Audio175001_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175001_track_files);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175001_track_titles);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio175001_track_descriptions);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio175001_track_types);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
     * the receivers compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Shows the current playlist: creates the adapter the first time and repoints it afterwards,
     * then scrolls to the row saved by saveListState, 0 if none was saved.
     */
    void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio175001));
            } else {
                TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending start plays track 0 only if the service is stopped, or paused on a
            // different playlist; when it is paused on this one it is left to resume. The flag is
            // cleared either way.
            if (pendingStart && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                pendingStart = false;
            }
        }
    }

    /**
     * The stored name comes first, defaulting to OFF when nothing is saved; valueOf throws
     * IllegalArgumentException for a string that names no RepeatMode constant.
     */
    private RepeatMode getRepeatModePref() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        // Reached only without a settings object: the playlist's mode, then the service's, then
        // OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatModePref, for shuffle, defaulting to SEQUENTIAL and falling back
     * through playlist and service.
     */
    private ShuffleMode getShuffleModePref() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshList. NO_POSITION, meaning no row is fully visible, is
     * stored as 0. Player state and current index are saved too when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Says whether the service holds this screen's playlist by isSameAs, not whether audio is
     * running; false with no service or no playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Settings.System.canWrite exists from API 23, Android M; earlier versions need no runtime
     * grant for this, so the answer there is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate spinner; without it,
     * progressActive records the request for onCreateOptionsMenu to apply.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Restores the refresh icon and drops any recorded spinner request.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }

    /**
     * Redraws the seek bar from the service. It is enabled only while the service holds this
     * playlist: max becomes the duration, the labels show position and duration (0:00 for -1), and
     * progressRunnable starts if audio is playing. Otherwise the bar is only disabled; its
     * listener and the play and pause buttons stay as they were.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is fetched only when the title view cache is empty,
                    // which playTrack and onStop arrange.
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int elapsedMillis = audioService.getPosition();
                    if (elapsedMillis != -1) {
                        seekBar.setProgress(elapsedMillis);
                        setTimeCurrent(TimeFormatter.format(elapsedMillis));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int durationMillis = audioService.getDuration();
                    if (durationMillis != -1) {
                        setTimeTotal(TimeFormatter.format(durationMillis));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks only when this playlist is the service's, while the time label
                // follows the thumb either way. Progress set by code arrives with fromUser false
                // and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Like expandPlaylist, passes the playlist through the manager's static slot before sending
     * SAVE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.action.SAVE", null, this, Audio175001_PlaylistManager.class);
        saveIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio175001_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers set the activity's playlist to newPlaylist first, so matches
                // compares the service playlist with the new one; on a match the index stays as
                // loaded and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is not touched at all, not even handed
                    // the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service playlist's current index is unset or no longer points at
                    // the playing item, the item is searched in the new list, first with indexOf
                    // and then by uri. Example: the playing track sat at 4 and is found at 6 in
                    // the new list, so 6 is selected.
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A search that finds nothing gives -1 and leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so the list draws the playing row in the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // trackIndex is reset to 0 after every setPlaylist call in this class, here included.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row position as item id and the
     * action as group, the pair onContextItemSelected decodes. A position outside the playlist
     * adds nothing. A null item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextItem = playlist.getItem(position);

            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check
            // setAsSound makes.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled, and its outcome is read with canWriteSettings
     * rather than from resultCode. A grant with a request still waiting resumes trySetSound, which
     * may go on to ask for storage permission; a refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    trySetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators by view id; a null view does
     * nothing.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first makes this screen's playlist the service's, so it plays from here
                    // even if another list was loaded, starting at the playlist's current index, 0
                    // with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrackIndex = 0;
                    if (playlist != null) {
                        playTrackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true only with a service, so audioService is non-null in
                // this branch. Otherwise the step only moves the local current index and redraws
                // the list, without playing anything.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio175001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio175001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored preference, not from the playlist field.
                ShuffleMode shuffleMode = getShuffleModePref();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatModePref();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group the action. An id of -1 goes straight
     * to super; any recognised group counts as handled even when its checks stop it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    if (showRingtoneItem) {
                        // Setting a sound takes two grants: write-settings here, then storage
                        // write inside trySetSound.
                        if (canWriteSettings()) {
                            trySetSound(GROUP_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(GROUP_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            trySetSound(GROUP_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(GROUP_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            trySetSound(GROUP_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(GROUP_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Share sends getNowPlayingText as plain text through ACTION_SEND; an
                            // empty text is replaced by the default text.
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String nowPlaying = getNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio175001.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio175001.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // for DIALOG_GETTING_INFO then picks and starts the loader.
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Downloads skip live streams and items that are not downloadable. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts
                        // AudioCacheService with the uri and an autoplay flag.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_NO_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        if (cacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletion uses the bound cache service if present, otherwise a DELETE
                            // intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Go-to and play both start the chosen track through playTrack.
                case GROUP_GO_TO:
                    playTrack(index);
                    break;
                case GROUP_PLAY:
                    playTrack(index);
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so the entry on any other row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        // Resetting the current row of this playlist seeks the service to 0 and
                        // zeroes the cached progress; any other row only has its cached progress
                        // zeroed, which needs the bound cache service. The list is redrawn when
                        // something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            needsUpdate = true;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                needsUpdate = true;
                            }
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly instead of reaching handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in this order: the inflated music controls and their listeners, the list,
     * the restored dialog and status state, then the playlist source, volume stream, ad, display
     * rotation and initial colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio175001_activity_title);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        ImageButton imgButton = findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        // recyclerView must be non-null from here on: playTrack, onClick and the receivers call
        // getAdapter on it without a check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextResId == -1) {
            defaultTextResId = AppStrings.getDefaultTextResId(this);
        }

        boolean gettingInfo = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Any start request from a previous instance is dropped.
        pendingStart = false;
        // If the manager is already loading or expanding, no second request is sent; its answer
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio175001_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go to the manager through startLoadPlaylist; the rest are built
            // here at once from the four resource arrays with the stored modes and shown right
            // away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio175001_track_types, R.array.Audio175001_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMillis = 0;
                }
                startLoadPlaylist(maxAgeMillis);
            } else {
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.key = AUDIO_PAGE;
                PlaylistExpander playlistExpander = builder.withResources(this, R.array.Audio175001_track_files, R.array.Audio175001_track_titles, R.array.Audio175001_track_descriptions, R.array.Audio175001_track_types);
                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleModePref();
                playlistExpander.repeatMode = getRepeatModePref();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio175001_track_types, R.array.Audio175001_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already in progress gets its spinner back.
            if (Audio175001_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout smartAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, smartAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors for now; onToolbarSwatchReady applies them again with the toolbar's own
        // colors.
        applyColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll position from; its OK and cancel both clear
     * showingTrackInfo so a later save records it as closed. DIALOG_GETTING_INFO is an
     * indeterminate progress dialog whose cancel stops the running loader, forgets the item and
     * removes the dialog, but only when a loader exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar with the share icon when showShareAction is set
     * and removed otherwise. The refresh item stays only when needRefreshAction is set, and a
     * spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished info fetch, forgets the service reference and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinker.stop();
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no_track placeholder,
     * followed by the playing item's uri when shareable; with no service track it uses the
     * playlist's current item; with neither it uses the default text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentTrack);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Saves the scroll position first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries do nothing without a playlist and then fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves scroll position, player state and current index each time the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retaining = false;
    }

    /**
     * For DIALOG_TRACK_INFO each section's heading, divider and text are shown together when its
     * field is non-empty and hidden together otherwise, and the title falls back to a placeholder.
     * For DIALOG_GETTING_INFO it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Live streams fetch Shoutcast statistics unless isNewHtml rejects the uri, in which
            // case the dialog opens at once with empty stream info. Other items report to a
            // TrackInfoReceiver: assets through an AssetInfoTask on an opened file descriptor,
            // anything else through a RemoteInfoTask on the uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackLoadCallback trackLoadCallback = new TrackLoadCallback(this, item);
                        trackInfoLoader = new ShoutcastInfoTask(trackLoadCallback);
                        ((ShoutcastInfoTask) trackInfoLoader).execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        trackInfoLoader = new AssetInfoTask(trackInfoReceiver);
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // Asset paths are relative to the playlist folder, or
                            // Playlist.ASSET_FOLDER with no playlist; folder music and uri a.mp3
                            // give music/a.mp3. A null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            ((AssetInfoTask) trackInfoLoader).execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When openFd fails, the fetch state is cleared and a
                            // TrackInfoResetter for the item is posted to the UI handler.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetter(this, item));
                            }
                        }
                    } else {
                        trackInfoLoader = new RemoteInfoTask(trackInfoReceiver);
                        ((RemoteInfoTask) trackInfoLoader).execute(new String[]{item.uri});
                    }
                }
            } else {
                // Opening the dialog with no item posts a TrackInfoFailureHandler instead.
                if (handler != null) {
                    handler.post(new TrackInfoFailureHandler(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching each stored mode: shuffle shows on unless the mode is
     * SEQUENTIAL, and repeat picks off, single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleModePref();
                int checkedId = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkedId = R.id.shuffle_mode_off;
                        break;
                    default:
                        break;
                }
                MenuItem check = subMenu.findItem(checkedId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatModePref();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem check = subMenu.findItem(checkedId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the GROUP_SET_* values trySetSound passed. A grant sets the sound for
     * pendingIndex; a denial or an empty result does nothing. The pending fields are cleared for
     * every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here, after the ads are. The manager's last status
     * decides: after an expand the expand runs again, after a save the file is loaded with the
     * one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio175001_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The dialog's scroll is taken from the live view only while
     * it is showing; otherwise no scroll is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE, which creates it if needed without a start
     * command; playback later goes through startService. The service, ringtone and playlist
     * receivers are registered before the bind completes, so updateSeekBar runs now and again in
     * onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.fennorex.aghanimihjdi201.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, the service unbound, the three receivers
     * unregistered, cached views dropped and the spinner hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio175001_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding counts too, because bindService was already called even if the connection
        // has not arrived yet.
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

        trackTitle = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' background alone; the title color goes to
     * applyColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist, so playback from another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");
                    intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws on any
                    // other string and on null.
                    PlaybackState state = PlaybackState.valueOf(playerState);

                    switch (state) {
                        // Stopped resets bar and label to zero, shows play, stops blinking with
                        // the label visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            boolean active = false;
                            updatePlayPauseButtons(active);
                            if (blinker != null) {
                                if (timeCurrent != null) {
                                    blinker.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the new title and the pause button, and resets the bar
                        // and label to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            active = true;
                            updatePlayPauseButtons(active);
                            if (blinker != null) {
                                if (timeCurrent != null) {
                                    blinker.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // updateSeekBar sets the bar's max for the new track and starts the
                        // one-second polling.
                        case Playing:
                            updateSeekBar();
                            active = true;
                            updatePlayPauseButtons(active);
                            if (blinker != null) {
                                if (timeCurrent != null) {
                                    blinker.stop();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused leaves the position where it is and blinks the label.
                        case Paused:
                            active = false;
                            updatePlayPauseButtons(active);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Each state change redraws the list so row icons follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED moves the bar and label to the SEEK_POSITION extra, 0 if
                    // missing, and needs the seek bar already looked up.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                } else if ("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text that arrives while
                    // the service is stopped blanks the title instead, unless it reads no_track,
                    // matching the Stopped handling.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fennorex.aghanimihjdi201.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a null message changes nothing.
                    String errorMessage = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache service's download and playback status in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute reach the
         * playlist, services and list through it.
         */
        Audio175001 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread over the playlist. Without an audio service it only clears the
         * downloaded flag of cached entries whose file is gone. With one it also starts queued
         * downloads when queueing is on, sets PLAYING or STREAMING entries that are not the active
         * track to STOPPED, and marks the active track STREAMING, PLAYING or PAUSED. Returns
         * whether any status changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshUi = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queueDownloads = CacheSettings.isQueueDownloadsEnabled();
                boolean isPlaying = false;
                if (activity.audioService == null) {
                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // exists becomes true only when caching is on and the file
                                    // is found. With caching off, every downloaded entry is
                                    // marked not downloaded.
                                    boolean exists = false;

                                    if (cachingEnabled) {
                                        if (activity.cacheService != null && key != null && key.length() > 0) {
                                            String path = activity.cacheService.getPath(key);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        refreshUi = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = null;
                    if (isPlaying) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another list playing, items are compared with AudioItem.empty()
                        // rather than the service's current item.
                        activeItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean active = item.isSameTrack(activeItem);

                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    if (cachingEnabled) {
                                        if (activity.cacheService != null && key != null && key.length() > 0) {
                                            String path = activity.cacheService.getPath(key);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        refreshUi = true;
                                    }
                                }

                                CacheStatus status = cacheItem.status;
                                // A queued entry, with queueing on, is handed to download without
                                // autoplay, skipping live streams and items that are not
                                // downloadable.
                                if (queueDownloads && status == CacheStatus.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                    if (!isPlaying || !active) {
                                        activity.cacheService.setStatus(key, CacheStatus.STOPPED);
                                        refreshUi = true;
                                    }
                                }
                            }
                            // The active track's status is set whether or not the cache already
                            // had an entry for it.
                            if (isPlaying && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheStatus.STREAMING);
                                        refreshUi = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheStatus.PLAYING);
                                        refreshUi = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheStatus.PAUSED);
                                    refreshUi = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshUi);
        }

        /**
         * Runs on the UI thread and redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes and push it to the service; NOT_LOADED falls back to
     * expanding from resources; an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
            // Starts true, so a bound service whose playlist is still null also receives the new
            // one below.
            boolean samePlaylist = true;
            Playlist newPlaylist = null;
            String action = intent.getAction();

            if ("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist compares the service's playlist with the activity's old playlist,
                // before it is replaced. With no service it is false, which also keeps the later
                // audioService calls from running.
                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    samePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();
                // The manager returns the loaded list through its static slot; a null leaves the
                // current playlist and screen untouched.
                newPlaylist = Audio175001_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Saved straight back after loading, through the same static slot.
                    savePlaylist();

                    // Set only when the service held the old version of this list, or no list;
                    // with no service samePlaylist is false, so audioService is not dereferenced.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist starts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built from resources;
                // expandPlaylist also shows the spinner.
                expandPlaylist();
            } else if ("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without the save, since the expand request sent by
                // expandPlaylist asks the manager to save afterwards.
                samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    samePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();
                newPlaylist = Audio175001_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fennorex.aghanimihjdi201.Audio175001.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name when present, since valueOf throws
                // otherwise; only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);

                    switch (stat) {
                        case ERROR_EXPANDING:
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
