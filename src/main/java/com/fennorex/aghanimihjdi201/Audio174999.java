/*
 * Runs an audio playlist screen: it builds the playlist or requests it from
 * Audio174999_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop, previous
 * and next to a bound AudioService as startService intents, seeking by direct call. AudioService
 * broadcasts state, position, now-playing text and errors back to AudioServiceReceiver, which
 * updates the seek bar, time labels and play/pause buttons only while the service holds a playlist
 * that isSameAs the local one. Playlist load, expand and save results come back as broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences, and long-press
 * menus set ringtones after permission checks, share, fetch track info and manage cached
 * downloads.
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
import android.support.v7.app.AlertDialog;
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

public class Audio174999 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Handler used to post code to the UI thread
	private final Handler handler = new Handler();

    // Last known screen rotation
    private int lastRotation = -1;

    /// "Now playing" text to be displayed in the status area
    private String statusText;

    // The audio service
    private AudioService audioService;
    
    // Whether the activity is currently bound to the audio service
    private boolean audioServiceBound = false;

    // Whether a service bind is in progress
    private boolean bindInProgress = false;

    // Per-class context menu settings
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled controls the toolbar share action in onCreateOptionsMenu. It is separate
     * from shareMenuEnabled, which controls the per-track context menu entry.
     */
    private boolean shareActionEnabled = true;

    /// The main playlist
    private Playlist playlist;

    // Receivers that will receive intents broadcast by AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /// This receiver receives playlist-related intents from PlaylistManager
    private com.fennorex.aghanimihjdi201.Audio174999.PlaylistManagerReceiver playlistReceiver;

    // The playlist RecyclerView
    protected RecyclerView trackList;

    /**
     * updateSeekBar looks this up again on every call, and onStop nulls it. It can therefore be
     * null between a stop and the next start, and progressUpdater stops requeuing itself while it
     * is.
     */
    private SeekBar seekBar;

    /// Whether to toggle the "current time" view between visible and invisible
    private boolean blinkOn = false;

    /// The "current time" TextView
    private TextView currentTimeView;

    /// The "total time" TextView
    private TextView totalTimeView;

    /// TextView used for the default "no track playing" text or the current track's title
    private TextView trackTitleView;

    /// The Play button
    private ImageButton playButton;

    /// The Pause button
    private ImageButton pauseButton;

	/**
	 * Update the "shuffle mode" icon
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// Any mode not listed falls into the SEQUENTIAL branch through default. SHUFFLE only
		// retints with activeColor and keeps whatever drawable is already set.
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);

		if (shuffleImage != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the shuffle mode for current playlists and the active service and update
	 * the corresponding UI.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Update UI playlist's shuffle mode
		if (playlist != null) {
			// The UI playlist is reshuffled every time SHUFFLE is chosen, even if it was already
			// in shuffle mode.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update service playlist's shuffle mode
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no UI playlist or
				// hasSameTracks reports different tracks. Example: both lists hold the same five
				// tracks, so only the UI list gets a new order here.
				if (playlist != null? !servicePlaylist.hasSameTracks(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save the new mode in the permanent preferences
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// Stored under PLAYLIST_MODE as the enum constant's name, which
				// getSavedShuffleMode parses back with valueOf. Renaming a constant would make a
				// previously saved value fail to parse.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously on the UI thread; its boolean result is not checked.
				editor.commit();
			}
		}

		// A null or empty message shows no toast. The options-menu path passes null, and the
		// toolbar toggle passes a confirmation string.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Update the "repeat mode" icon
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = findViewById(R.id.indicator_repeat);

		if (repeatImage != null) {
			switch (repeatMode) {
				default:
				case OFF:
					// OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint.
					// ONE_TRACK switches to the repeat-one drawable.
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// The second setColorFilter call replaces the first, so the tint that shows is
					// activeColor with SRC_IN.
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat mode for the active service and update the corresponding UI.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Update service mode
		if (audioService != null) {
			// Unlike setShuffleMode, the service's mode goes through its setter, and the UI
			// playlist's field is then set directly. The UI playlist is not reordered here.
			audioService.setRepeatMode(repeatMode);
		}

		// Update UI playlist's repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save the new mode in the permanent preferences
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// Uses the same preferences file as the shuffle mode, under REPEAT_MODE.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
    /**
     * -1 means not yet resolved. onCreate fills it from AppStrings, and both share paths use it
     * for fallback text when a track yields none.
     */
    int defaultTextResId = -1;
    /**
     * These two fields remember a ringtone request across the rationale dialog, the system
     * permission prompt and the settings screen. -1 in either field marks nothing pending, and
     * each completion or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	/**
	 * Return the saved repeat mode
	 */
    private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode savedMode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			// A missing key defaults to OFF, and valueOf throws IllegalArgumentException for a
			// stored name that matches no constant. Because valueOf never returns null, the
			// fallback chain below runs only when no preferences object is returned.
			savedMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		// No preference setting: if there's a playlist set, get the mode from the playlist
		if (savedMode == null) {
			// The fallback order is the UI playlist, then the service, then OFF.
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			} else {
				// No playlist: get the mode from the service, if available
				if (audioService != null) {
					savedMode = audioService.getRepeatMode();
				} else {
					savedMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return savedMode;
	}

	/**
	 * Return the saved shuffle mode
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			// A missing key yields SEQUENTIAL. The same valueOf and fallback rules as
			// getSavedRepeatMode apply, with SEQUENTIAL as the last resort.
			savedMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// No preference setting: if there's a playlist set, get the mode from the playlist
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else {
				// No playlist: get the mode from the service, if available
				if (audioService != null) {
					savedMode = audioService.getShuffleMode();
				} else {
					savedMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return savedMode;
	}

    /**
     * cacheConnection sets these. cacheService stays null until that connection reports, and the
     * cache actions in onContextItemSelected check it, falling back to an intent to
     * AudioCacheService where one exists.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader cacheObserver;

	/**
	 * Connection to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder bindInterface)
		{
			// The cast assumes the binder is a LocalBinder holding a reference to an
			// AudioCacheService. Loading the cache file is requested as soon as the connection
			// arrives.
			cacheService = (AudioCacheService)((LocalBinder)bindInterface).service.get();
			cacheBound = true;
			cacheService.requestLoad("Audio174999_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag and the observer are cleared; cacheService keeps its last
			// reference.
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Check whether the cached file for the specified URI exists on disk
	 */
	private boolean isCachedFileOnDisk(String uri)
	{
		// Needs a cache service and a non-empty URI. The path comes from cacheService.getPath, so
		// an entry counts as cached only if that file exists at the moment of the check.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Synchronize media players with the cache
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * doInBackground and onPostExecute read the activity's playlist, services and track list
		 * through this reference, so it has to be set before the task runs.
		 */
		Audio174999 activity;

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks the UI playlist off the main thread and reconciles each cache entry with the
			// disk and with the service's playback state. It returns whether any entry changed, so
			// onPostExecute can decide whether to redraw the list.
			boolean cacheChanged = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean resumeQueued = CacheSettings.isQueueDownloadsEnabled();

				if (activity.audioService != null) {
					// When the service plays another playlist, playingItem is the empty item, so
					// no track counts as current and every PLAYING or STREAMING entry is reset to
					// STOPPED.
					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem playingItem = (playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int listSize = activity.playlist.size();

					for (int index = 0; index < listSize; index++) {
						// Checked on each item so that cancel(true) from onStop ends the walk
						// early; changes already made to the cache remain.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameTrack(playingItem);

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Remove the entry unless caching is enabled and the file is on disk
								if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
									// Example: with caching turned off, a file present on disk
									// still loses its downloaded flag, and so does a missing file
									// with caching on.
									activity.cacheService.setDownloaded(uri, false);

									cacheChanged = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// Checks the item's status
								if ((resumeQueued) && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
									// Re-queue a pending download
									if (audioItem.isDownloadable()) {
										if (!audioItem.source.isLiveStream()) {
											// Live streams are never re-queued. The two false
											// arguments match the plain Download menu action;
											// Download and play passes true as the third argument.
											activity.cacheService.download(audioItem.uri, false, false);
										}
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
									if ((!playlistsMatch) || (!itemIsCurrent)) {
										// If the item is marked as PLAYING or STREAMING, set the status to
										// STOPPED because the service is not playing it
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);

										cacheChanged = true;
									}
								}
							}

							// This runs after the status reset above, so the current item ends
							// with its live state: STREAMING or PLAYING while playing, PAUSED
							// while paused, and unchanged otherwise.
							if ((playlistsMatch) && (itemIsCurrent)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// The item is currently streaming, update the cache status
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										cacheChanged = true;
									} else {
										// The item is currently playing, update the cache status
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										cacheChanged = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										// The item is current and paused, update the cache status to PAUSED
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
										cacheChanged = true;
									}
								}
							}
						}
					}
				} else {
					// Clean up the cache without the service's help
					int listSize = activity.playlist.size();

					for (int index = 0; index < listSize; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;

							// Without a service, only the downloaded flag is reconciled. Statuses
							// are left alone because there is no playback state to compare them
							// against.
							if (activity.cacheService.containsItem(uri)
								&& activity.cacheService.getItem(uri).downloaded
								&& !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
								activity.cacheService.setDownloaded(uri, false);

								cacheChanged = true;
							}
						}
					}
				}
			}

			// Boxed for the AsyncTask result; onPostExecute unboxes it, and false skips the
			// adapter refresh.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean cacheChanged = (Boolean)result;

			// A cancelled task never redraws the list, even if it changed cache entries before
			// stopping.
			if ((!isCancelled()) && (cacheChanged)) {
				if (activity.trackList != null) {
					RecyclerView.Adapter recyclerAdapter = activity.trackList.getAdapter();

					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * onStart registers this for the two SetRingtoneService result actions. Both branches are
	 * empty, so receiving either action changes nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Make sure that WRITE_EXTERNAL_STORAGE permission has been granted, then
	 * set the specified track as a ringtone, notification sound or alarm sound.
	 */
	private void requestStorageThenSetRingtone(int requestCode, int trackIndex)
	{
		// Request codes 1, 2 and 3 mean ringtone, notification and alarm, both in the switch below
		// and in onRequestPermissionsResult, so the two must stay in step. The pending pair is
		// stored first because the permission answer arrives later and is resolved through
		// pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, an explanation dialog comes first. OK issues the real
			// request, while Cancel or dismissal clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								// default shares the negative branch, so any button other than OK
								// counts as a refusal.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE: {
									// Passes the stored pendingRequestCode, so
									// onRequestPermissionsResult receives the code that was saved
									// when the dialog opened.
									ActivityCompat.requestPermissions(Audio174999.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No rationale is needed, so the system prompt is shown directly; the pending pair
				// stays set until onRequestPermissionsResult clears it.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// The permission is already held, so the request runs at once and the pending pair is
			// cleared, since no callback will follow. A code other than 1, 2 or 3 does nothing.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask the user to allow this app to modify system settings, then continue with the
	 * specified request when the settings screen returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Reached from onContextItemSelected only when canWriteSettings is false. OK opens the
		// system settings page with request code 50, and onActivityResult picks up the pending
		// pair from there and continues into requestStorageThenSetRingtone.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI points the settings page at this app's own entry.
							intent.setData(Uri.parse("package:com.fennorex.aghanimihjdi201"));
							startActivityForResult(intent, 50);
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Load the playlist with a maximum age setting
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
	{
		// The file name is the same one savePlaylist and expandPlaylist use, so load, save and
		// expand all work on one stored playlist.
		Intent serviceIntent = new Intent("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.LOAD", null, this,
				com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.class);

		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio174999_playlist.json");
		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(serviceIntent);
	}

	/**
	 * The id used with showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	// The dialog's layout when showing track info
	private View trackInfoView;

	// Whether the activity is being recreated with a retained instance
	private boolean retainingInstance;

	// The combined track info text
	int trackInfoScrollY;
	/**
	 * These fields hold the dialog text between the fetch and onPrepareDialog. onSaveInstanceState
	 * saves them and onCreate restores them, so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when track info is requested and cleared when a result, an error or a cancel arrives. A
	 * non-null value means a fetch is due or running, and onCreate treats a restored non-null
	 * value as pending work.
	 */
	AudioItem pendingTrackItem;

	// Track Info worker task
	TrackInfoLoader trackInfoTask;

	// Track Info state
	boolean showingTrackInfo;

	/**
	 * Update the track info text with the specified info
	 * 
	 * @param trackItem
	 *            The item to show track info for
	 * @param info
	 *            The info to show for the specified item
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info)
	{
		// Clears the task and the pending item at once, but posts all dialog work to handler. The
		// dialog fields are filled before showDialog because onPrepareDialog reads them.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String lineSeparator = System.getProperty("line.separator");

					// Compared by identity with ShoutcastInfo.empty(). The else branch builds
					// status, listener, peak, maximum and bitrate lines joined by the platform
					// line separator.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						if (info.getSongTitle().length() > 0) {
							// Example: track title T and song title S give T, an empty line, then
							// S.
							trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}

						// online is an int, and any non-zero value selects the online string.
						trackInfoShoutcast = (info.online != 0? getString(R.string.metadata_status_online) : 
							getString(R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream info carries no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// Fresh info always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * onShoutcastError writes this, the UI thread reads it, and it is saved and restored through
	 * the instance state. isNewHtml treats a URI equal to it as already known.
	 */
	volatile String lastTrackHtml;

	/**
	 * Check whether the specified address differs from the last one fetched
	 */
	private boolean isNewHtml(String html)
	{
		// A null URI gives false, so onPrepareDialog shows empty stream info for it instead of
		// starting a fetch.
		boolean result = false;

		if (html != null) {
			result = !html.equals(lastTrackHtml);
		}

		return result;
	}

	// This receiver receives state-changed intents from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receive broadcasts from the audio service
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service's playlist isSameAs the UI playlist,
			// so playback of another playlist never drives these controls.
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying()) {
				// Handle changes in playback state
				if ("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(action)) {
					String newStateString = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");

					// A missing or unknown state string makes valueOf throw. Only four states are
					// handled, and for any other state the adapter refresh below still runs.
					switch (AudioService.PlaybackState.valueOf(newStateString)) {
						case Playing: {
							// updateSeekBar re-reads the duration and position and schedules
							// progressUpdater, so the one-second updates start again whenever
							// playback resumes.
							updateSeekBar();
							updatePlayPauseVisibility(true);

							// Stopping the blinker leaves the view in whatever state it last
							// toggled to, so the view is forced visible.
							if (timeBlinker != null && currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}

						case Preparing: {
							if (audioService != null) {
								// A new track is being prepared, so the title comes from the
								// service and the bar and time reset to zero before the duration
								// is known.
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseVisibility(true);

							if (timeBlinker != null && currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						}

						case Paused: {
							updatePlayPauseVisibility(false);

							// While paused, the blinker flips currentTimeView between visible and
							// invisible.
							if (timeBlinker != null) {
								timeBlinker.start();
							}
							break;
						}

						case Stopped: {
							// onStop nulls seekBar, so it may have to be fetched again here.
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);

							if (timeBlinker != null && currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Clear the track title only if it wasn't already showing an intentional message
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						}
					}

					// Redraws the rows after any state change. trackList must already be set,
					// which onCreate does.
					RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else if ("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED".equals(action)) {
					// Handle progress changes
					if (seekBar != null) {
						// The same position drives both the bar and the label; a missing extra
						// reads as 0, which shows 0:00.
						int seekPosition = intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Handle 'now playing' text changes
					String npText = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT");

					// Example: empty text becomes the no_track string. Non-empty text while the
					// service is stopped is blanked, unless statusText is null or already shows
					// no_track, matching the Stopped branch above.
					if (npText == null || npText.length() == 0) {
						npText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										npText = "";
									}
								}
							}
						}
					}

					setTrackTitle(npText);
				} else if ("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here
				} else if ("com.fennorex.aghanimihjdi201.broadcast.ERROR".equals(action)) {
					// Handle service errors
					String errorMessage = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");

					// A null error message leaves the current title in place.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Defaults in effect until applyColorTheme runs. onCreate calls it with -1, and
	 * onToolbarSwatchReady calls it again with the swatch text colour.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

    /**
	 * Update all colour-dependent controls based on a main colour
	 * 
	 * @param savedActiveColor
	 *            The colour that all active buttons should be set to, or -1 to use the theme's
	 *            colour
	 */
	private void applyColorTheme(int savedActiveColor)
	{
		// -1 takes the colour from the toolbar theme; if that attribute resolves to 0, activeColor
		// keeps its previous value. Because -1 is the sentinel, a colour whose int value is -1
		// cannot be requested through this parameter.
		if (savedActiveColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				activeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			activeColor = savedActiveColor;
		}

		// inactiveColor starts equal to activeColor and is replaced only when the theme attribute
		// resolves; ThemeUtils.getColor receives activeColor as its second argument.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
		}

		// The playback buttons and time labels take activeColor, and the shuffle and repeat
		// indicators start with inactiveColor. updateShuffleIcon and updateRepeatIcon later retint
		// those indicators for the active mode.
		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}

		TextView currentTextView = findViewById(R.id.time_current);
		if (currentTextView != null) {
			currentTextView.setTextColor(activeColor);
		}

		ImageView prevImageView = findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextView = findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(activeColor);
		}
	}

    /**
	 * Set the specified item as the system ringtone, notification tone, or alarm tone
	 * 
	 * @param trackIndex
	 *            The index of the item to set
	 * @param ringtoneType
	 *            One of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
	 *            or {@link RingtoneManager#TYPE_ALARM}
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, a playlist present, a valid index, not a live
		// stream, and for ringtones a device with telephony. The first failure shows a long toast
		// and stops. SetRingtoneService does the work, receiving the item, the playlist folder and
		// the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}

				if (trackItem != null) {
					if (trackItem.source.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Only the ringtone type is refused without telephony; notification and
						// alarm sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Return the display name of a ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;

		// Any other type throws IllegalArgumentException; the callers here pass only the three
		// RingtoneManager constants.
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * A single Toast is reused, so rapid toggles replace the text on screen instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;

    /**
	 * Reuse a single toast to display the specified text
	 * 
	 * @param text
	 *            The text to show
	 */
	private void showToast(String text)
	{
		// Empty text shows nothing. The Toast is created once with empty text and then given each
		// new text before being shown.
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
	 * Set the "current time" text of the seekbar. Creates the TextView lazily.
	 * 
	 * @param timeText
	 *            The formatted string to show in the "current time" area
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

    /**
	 * Blinks the "current time" view while playback is paused
	 */
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips blinkOn, so successive runs alternate the view between visible and
			// invisible. Nothing happens before currentTimeView has been looked up.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
	 * Ask the service to start playing a specific item in the playlist
	 * 
	 * @param trackIndex
	 *            The index to play
	 */
	private void playTrack(int trackIndex)
	{
		// The UI playlist's index moves first, and the item is then fetched from the adapter by
		// the same index. A null adapter, a null item or a null service ends the call with only
		// the index changed.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// trackList must be set; onCreate assigns it before any track can be chosen.
		TrackListAdapter trackListAdapter = (TrackListAdapter)trackList.getAdapter();
		AudioItem playItem = (trackListAdapter != null ? (AudioItem)trackListAdapter.getItem(trackIndex) : null);

		if (playItem != null) {
			if (audioService != null) {
				// Update the service playlist and ask to start playing the specified track
				audioService.setPlaylist(playlist);
				// trackIndex is reset and autostart turned off on every explicit play, as
				// everywhere else the service is handed a playlist.
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);

				// The chosen index travels in the TRACK_INDEX extra of an intent built from the
				// service's own play action and class.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Clear the "now playing" view so it is looked up again
				trackTitleView = null;

				// audioService survives onStop, so it can be non-null while unbound. In that case
				// a bind starts, and onServiceConnected calls updateSeekBar; when already bound,
				// updateSeekBar runs here directly.
				if (!audioServiceBound) {
					bindInProgress = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

    /**
	 * Connection to the audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder bindInterface)
		{
			// The cast assumes a LocalBinder holding an AudioService. The reference is cleared
			// only in onDestroy, not on disconnect.
			audioService = (AudioService)((LocalBinder)bindInterface).service.get();
			audioServiceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					// Start blinking the current time if the audio is paused
					timeBlinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// The audio service wasn't playing; initialize it
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
					} else {
						// The audio service is already playing; update the service's and UI's playlists
						if (playlist.isSameAs(servicePlaylist)) {
							// The service's playlist object replaces the UI one, so both sides
							// share one instance and see each other's index and mode changes.
							playlist = servicePlaylist;
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);

							TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// needsRefresh asks for track 0 once both a playlist and the service exist,
					// and it is cleared after use. onCreate sets it to false.
					if (needsRefresh) {
						playTrack(0);
						needsRefresh = false;
					}
				}
			}

			// The icons follow the saved preferences, which can differ from the modes the service
			// holds.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			audioServiceBound = false;
		}
	};

	// Whether to start playing the first track once the playlist and the service are ready
	private boolean needsRefresh;

	/**
	 * Check whether or not the service's playlist and the UI playlist are the same
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// Only checks that the service holds the same playlist, not that audio is running. It
		// returns false when either side is null.
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = (playlist.isSameAs(audioService.getPlaylist()));
		}

		return result;
	}

    /**
	 * Update the seek bar and the "current time" text once per second while playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null) {
				// No service yet, or no seek bar. Abandon any ongoing updates by not
				// requeuing this runnable.
			} else {
				// Get the current time
				int playTime = audioService.getPosition();

				// getPosition returns -1 when there is no position. The bar is then given -1,
				// which ProgressBar clamps to 0, and the label shows 0:00.
				if (playTime != -1) {
					seekBar.setProgress(playTime);
					setCurrentTimeText(TimeFormatter.format(playTime));
				} else {
					seekBar.setProgress(playTime);
					setCurrentTimeText("0:00");
				}

				// Requeues itself on the seek bar only while the service is playing, so a pause or
				// stop ends the loop. updateSeekBar, including the call from a Playing broadcast,
				// starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
	 * Called when the user selects a track
	 * 
	 * @param trackIndex
	 *            The index of the selected track
	 */
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		// Negative indices are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
	}

    /**
	 * Check whether or not the device is a phone.
	 * 
	 * @return Whether or not the device has telephony
	 */
	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is returned, so only a reported
		// PHONE_TYPE_NONE counts as no telephony.
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * Check whether this app may modify system settings (always true before Android 6.0)
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
	 * Create the long-click context menu for a track
	 * 
	 * @param menu
	 *            The ContextMenu to add items to
	 * @param trackIndex
	 *            The index of the selected track
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Item ids carry the track index and group ids carry the action, which
		// onContextItemSelected decodes: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
		// share. An invalid index adds no items.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				// Track info is offered only when the item exists; the other items are added even
				// for a null item, subject to their flags.
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					// The ringtone item is hidden on devices without telephony, matching the
					// refusal in setRingtoneFromItem.
					if (hasTelephony()) {
						menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationMenuEnabled) {
					menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the "modify system settings" screen
		if (requestCode == 50) {
			// 50 is the request code used by requestWriteSettingsPermission. The decision rests on
			// canWriteSettings, not resultCode: granted resumes the pending request through the
			// storage check, and refused clears the pair.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Set up the seek bar and the playback controls from the service's state
	 */
	private void updateSeekBar()
	{
		// Look up the corresponding SeekBar
		seekBar = findViewById(R.id.seekbar);

		// The bar is enabled only when the service holds this playlist; otherwise it is disabled
		// and no labels or listeners change.
		if (seekBar != null) {
			// Check to see if the current audio file is already playing
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// Audio is playing; activate the seek bar and restore its state
				seekBar.setEnabled(true);

				// Without a track, only the progress resets to zero; the maximum, title and time
				// labels stay as they were.
				if (audioService.hasTrack()) {
					// Set the total runtime
					seekBar.setMax(audioService.getDuration());

					// Restore or create the "now playing" text
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Display the current time in the audio file
					// Get the current time
					int playTime = audioService.getPosition();

					// -1 from getPosition or getDuration is shown as 0:00.
					if (playTime != -1) {
						seekBar.setProgress(playTime);
						setCurrentTimeText(TimeFormatter.format(playTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// Get the total time and display it
					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Keep updating the progress while playing
					if (audioService.isPlaying()) {
						// The first update lands one second later, and progressUpdater keeps
						// requeuing itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Reset the seek bar
					seekBar.setProgress(0);
				}

				// Enable the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
					{
						// updateSeekBar installs a new listener each time it runs. Only user drags
						// seek, and only while this playlist is the service's, but the label
						// follows the drag whenever a service exists.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Update play/pause button visibility
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// Disable the SeekBar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Show the Pause button while this playlist is playing, and the Play button otherwise
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this playlist; otherwise
		// Play shows. Each button that is found gets the visibility opposite to the other.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons, so it has to switch on which. Back or an outside
		// touch goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
				// Play hands the UI playlist to the service and starts at the playlist's current
				// index, or at 0 with no playlist. PLAYER_TYPE 0 is sent, as in the bind intent
				// from onStart.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

						intent.putExtra(
							"com.fennorex.aghanimihjdi201.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

						intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);

						startService(intent);
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;
				}

				case R.id.prev: {
					// When the service is on this playlist it changes tracks itself. Otherwise
					// only the UI playlist's position moves and the list is redrawn, with no
					// playback.
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();

							// Update the list
							RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							// Update the list
							RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle: {
					// Toggle shuffle mode
					Playlist.ShuffleMode currentMode = getSavedShuffleMode();

					// The toggle reads the saved preference rather than the playlist. Example: a
					// stored SEQUENTIAL turns shuffle on and shows the shuffle-on toast.
					if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();

					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
					// toast.
					switch (currentRepeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		// The item id is the track index and the group id the action, as set when the menu was
		// built. An id of -1 goes straight to the superclass.
		int trackIndex = menuItem.getItemId();
		final int itemGroup = menuItem.getGroupId();

		if (trackIndex != -1) {
			switch (itemGroup) {
				// Set as ringtone
				case 1: {
					// Each ringtone-type action re-checks its flag and passes through the
					// write-settings step only when that permission is missing. Request codes 1, 2
					// and 3 carry the type onward.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetRingtone(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}

				// Set as notification sound
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetRingtone(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}

				// Set as alarm sound
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetRingtone(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}

				// Share
				case 4: {
					if (shareMenuEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								String textToSend = buildListeningText(trackItem);

								// When the built text is empty, the app's default text fills the
								// listening_to string instead.
								if (textToSend.length() == 0) {
									textToSend = getString(R.string.listening_to,
										AppStrings.getText(this, this.defaultTextResId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);

								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}

				// Track info
				case 6: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							// Only records the item and shows the spinner; onPrepareDialog for
							// that dialog starts the actual fetch.
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				// Download and play
				case 11: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						// Items that aren't downloadable and live streams are skipped. With a
						// bound cache service the call goes direct; otherwise an intent to
						// AudioCacheService carries the URI and AUTOPLAY, which is true only for
						// Download and play.
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", true);

								startService(intent);
							}
						}
					}
					break;
				}

				// Download
				case 12: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				}

				// Cancel download
				case 13: {
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				// Play
				case 14: {
					// Groups 14 and 15 both start the selected track through playTrack.
					playTrack(trackIndex);
					break;
				}

				case 15: {
					playTrack(trackIndex);
					break;
				}

				// Pause
				case 16: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the track that is current in a service
						// playlist matching this one; for other rows they do nothing.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());

							startService(intent);
						}
					}
					break;
				}

				// Stop
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());

							startService(intent);
						}
					}
					break;
				}

				// Rewind
				case 18: {
					if (audioService != null && playlist != null) {
						boolean itemChanged = false;

						// Rewinding the current track seeks the service to 0 and resets the cached
						// progress. For any other track only the cached progress is reset, which
						// needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}

							itemChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);

							itemChanged = true;
						}

						if (itemChanged) {
							// Update the list
							RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Delete the cached file
				case 19: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							// Deletes directly through the bound service, or otherwise sends a
							// DELETE intent carrying the URI.
							if (cacheService != null) {
								cacheService.deleteItem(trackItem.uri);
							} else {
								Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				// Unknown groups return the superclass result at once and skip handled = true
				// below.
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Build the "listening to" text for a track, with its details in parentheses
	 */
	private String buildListeningText(AudioItem trackItem)
	{
		String text;

		// Example: title T, artist A, no album and year Y give T (A, Y), and a shareable URI is
		// appended after a space. With no title, the text is the URI alone, or empty.
		if (trackItem != null) {
			text = trackItem.title;

			if (text != null && text.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, with the details joined by commas in that order.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";

					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (trackItem.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + trackItem.uri;
				}
			} else {
				String uri = trackItem.uri;

				if (uri != null && uri.length() > 0) {
					text = trackItem.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		// Every path, including the empty one, wraps the text in listening_to.
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio174999_activity_title);

		// The stub is inflated before the button lookups below, so that views from music_controls
		// can be found.
		ViewStub layoutStub = findViewById(R.id.music_controls);

		if (layoutStub != null) {
			// Inflate the music controls
			layoutStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout itself.
			layoutStub.setInflatedId(View.NO_ID);

			if (layoutStub.inflate() == null) {
				// Disable the media controls
				layoutStub.setVisibility(View.GONE);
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
		ImageButton btnPrevious = findViewById(R.id.prev);
		if (btnPrevious != null) {
			btnPrevious.setOnClickListener(this);
		}

		ImageButton btnNext = findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setOnClickListener(this);
		}

		ImageButton repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setOnClickListener(this);
		}
		trackList = findViewById(R.id.recycler);

		trackList.setHasFixedSize(true);

		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (defaultTextResId == -1) {
			defaultTextResId = AppStrings.getDefaultTextResId(this);
		}
		boolean pauseProcessing = false;

		// Restores the dialog text, the pending fetch and the refresh flags written by
		// onSaveInstanceState; the keys must match the ones used there.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastTrackHtml = savedState.getString("LastBad7Html");

			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			// pauseProcessing is true when a fetch was pending or the info dialog was open, and it
			// then selects a maximum age of 0 below.
			pauseProcessing = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		// needsRefresh starts false, so the automatic play in updateTrackList and
		// onServiceConnected stays off unless something sets it.
		needsRefresh = false;

		// When the manager is already busy, no new load is started. On a fresh start only the
		// refresh flags are set, and the spinner shows while it expands.
		if (!com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio174999_track_types,
					R.array.Audio174999_track_files);

			if (playlistIsExpandable) {
				// The load result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age
				// is one day on a normal start, and 0 when restored with the info
				// dialog open or a fetch pending.
				needRefreshAction = true;

				// Ask the playlist service to load the playlist
				loadPlaylistWithMaxAge(!showingTrackInfo && !pauseProcessing ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built directly from the resource arrays with the saved
				// modes and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio174999/playlist_649823_550641_174999";

				Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio174999_track_files,
					R.array.Audio174999_track_titles, R.array.Audio174999_track_descriptions,
					R.array.Audio174999_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.ownerClassName = this.getClass().getName();

				playlist = loadedExpander.build();

				updateTrackList();
			}
		} else {
			if (savedState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio174999_track_types,
						R.array.Audio174999_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Runs last, so the control views exist. -1 uses the toolbar theme colour until a swatch
		// arrives.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;

		switch (dialogId) {
			// A spinner with no progress value; its cancel listener stops the running fetch.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);

				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// With a task running, cancelling stops it, clears the pending item and
						// removes the dialog; with no task yet, the cancel only dismisses it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO: {
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear showingTrackInfo, so onPrepareDialog
								// and onSaveInstanceState stop treating the dialog as open.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept so showRefreshProgress can swap in a spinner. A request made
		// before the menu existed is honoured here through startProgressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the progress indicator if necessary
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private com.fennorex.aghanimihjdi201.Audio174999.CacheSyncTask cacheSyncTask;
	/**
	 * DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO must stay distinct, since both go through showDialog and removeDialog.
	 */
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The track info fetch is cancelled and dropped along with its pending item. The service
		// reference is released and the blinker stopped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		timeBlinker.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.share: {
				String textToSend = "";
				// The share text prefers the service's now-playing text plus the playing item's
				// shareable URI, then the UI playlist's current track, then the app's default
				// text.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						// The no_track placeholder is never shared as a title.
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							textToSend = getString(R.string.listening_to, nowPlayingText);
						}
					}

					AudioItem playingItem = audioService.getCurrentItem();

					if (playingItem != null) {
						if (playingItem.hasShareableUri()) {
							if (textToSend.length() > 0) {
								textToSend += " ";
							}
							textToSend += playingItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();

					textToSend = buildListeningText(currentTrack);
				}

				if (textToSend.length() == 0) {
					textToSend = getString(R.string.listening_to, AppStrings.getText(this,
						this.defaultTextResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, textToSend);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.refresh: {
				// Refresh stores the list's scroll position before asking the manager to rebuild
				// the playlist.
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			}

			// Shuffle choices leave handled false, so the superclass also sees them. Repeat
			// choices count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.goto_current_track: {
				// This action only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position on every pause. retainingInstance is cleared here, and
		// onRetainCustomNonConfigurationInstance sets it again during a configuration change.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			// Artist, album, year, stream info and description each have a heading, a divider and
			// a text view, shown together when the text is non-empty and all hidden otherwise. The
			// title always shows, with track_has_no_title when empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout has measured the new text;
						// trackInfoScrollY comes from the saved state or is 0.
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Preparing this dialog starts the fetch: live streams go to ShoutcastInfoTask, assets
			// to AssetInfoTask with a file descriptor, and other URIs to RemoteInfoTask. Each task
			// is stored in trackInfoTask so a cancel or onDestroy can stop it.
			if (pendingTrackItem != null) {
				if (pendingTrackItem.source.isLiveStream()) {
					// A stream whose URI equals lastTrackHtml skips the network and shows the
					// track with empty stream info.
					if (isNewHtml(pendingTrackItem.uri)) {
						final AudioItem trackItem = pendingTrackItem;
						final ShoutcastInfoTask.PlaylistCallback listener = new ShoutcastInfoTask.PlaylistCallback()
						{
							@Override
							public final void onShoutcastInfo(final ShoutcastInfo result)
							{
								showTrackInfo(trackItem, result);
							}

							@Override
							public final void onShoutcastError(String url, int code)
							{
								// A server without a status page is not asked again.
								if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
									// Other error codes leave lastTrackHtml unchanged, so the same
									// stream is queried again next time.
									lastTrackHtml = url;
								}
							}
						};

						ShoutcastInfoTask newTask = new ShoutcastInfoTask(listener);
						trackInfoTask = newTask;

						newTask.execute(trackItem.uri);
					} else {
						showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
					}
				} else {
					final AudioItem trackItem = pendingTrackItem;
					final MetadataListener listener = new MetadataListener()
					{
						@Override
						public final void onMetadata(final TrackMetadata result)
						{
							// Null metadata fields become empty strings so onPrepareDialog hides
							// their sections; description and stream info are cleared.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTask = null;
							pendingTrackItem = null;
							if (result != null) {
								String lineSeparator = System.getProperty("line.separator");
								// Example: track title T and metadata title M give T, an empty
								// line, then M. An empty metadata title leaves T alone.
								if (result.getTitle().length() > 0) {
									trackInfoTitle = trackItem.title + lineSeparator + lineSeparator
										+ result.getTitle();
								} else {
									trackInfoTitle = trackItem.title;
								}
								trackInfoArtist = result.artist;
								if (trackInfoArtist == null) {
									trackInfoArtist = "";
								}
								trackInfoAlbum = result.album;
								if (trackInfoAlbum == null) {
									trackInfoAlbum = "";
								}
								trackInfoYear = result.year;
								if (trackInfoYear == null) {
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							} else if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										Toast.makeText(
											Audio174999.this,
											getString(R.string.error_could_not_get_track_info),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					if (trackItem.isAsset()) {
						AssetInfoTask newTask = new AssetInfoTask(listener);
						trackInfoTask = newTask;

						try {
							String audioUri = trackItem.uri;
							// Asset paths are joined as folder/uri, using Playlist.ASSET_FOLDER
							// when there is no playlist. A null or empty folder leaves the uri
							// unchanged. Example: folder audio and uri a.mp3 give audio/a.mp3.
							String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;

							if (audioFolder != null && !"".equals(audioFolder)) {
								audioUri = audioFolder + "/" + audioUri;
							}

							// openFd throws an IOException when the asset is missing or can't be
							// opened as a file descriptor.
							newTask.execute(getAssets().openFd(audioUri));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							// On failure the pending state is cleared, and the spinner is removed
							// on the handler with an error toast.
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
											Audio174999.this,
											getString(R.string.error_could_not_get_track_info),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask newTask = new RemoteInfoTask(listener);
						trackInfoTask = newTask;

						newTask.execute(trackItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the spinner closes with an
				// error toast.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(
									Audio174999.this,
									getString(R.string.error_could_not_get_track_info),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the saved mode each time the menu is prepared; a
		// missing item or submenu is skipped.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int item_id;
				Playlist.ShuffleMode currentMode = getSavedShuffleMode();

				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item_id = R.id.shuffle_mode_off;
				} else {
					item_id =  R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(item_id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int item_id;
				Playlist.RepeatMode currentMode = getSavedRepeatMode();

				switch (currentMode) {
					default:
					case OFF:
						item_id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						item_id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						item_id = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(item_id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				// A grant acts on pendingTrackIndex, which was stored when the request began. An
				// empty result array counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every request code, including those passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to a restart, and the ad refresh shares that condition.
		if (playlistIsExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager
					.getStatus(this);

			// EXPANDED re-expands the list. SAVED reloads it with a one-day max age.
			// Other states do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// A pending item is stored only when non-null, so getParcelable returns null on restore
		// when none was pending.
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedState.putString("LastBad7Html", lastTrackHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll position is saved only while the dialog is open. Otherwise no value is
		// stored, and the restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		// These flags let onCreate and onCreateOptionsMenu rebuild the refresh action and its
		// spinner after recreation.
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		savedState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindInProgress blocks a second bind while the first is pending. onStop clears both flags
		// together.
		if (!audioServiceBound && !bindInProgress) {
			bindInProgress = true;

			Intent intent = new Intent("com.fennorex.aghanimihjdi201.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent. onStop unregisters and nulls
		// it, keeping start and stop paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_SAVED");

			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new com.fennorex.aghanimihjdi201.Audio174999.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date with any service already known. If the bind is still
		// pending, onServiceConnected runs updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistIsExpandable) {
			if (!com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whether the bind completed or is still pending. audioService keeps its reference
		// until onDestroy.
		if (audioServiceBound || bindInProgress) {
			unbindService(audioConnection);

			audioServiceBound = false;
			bindInProgress = false;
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

		// The cached views are dropped so the next start looks them up again, and the refresh
		// spinner is cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// -1 means no swatch colour, so the controls keep their background. Colours are still
		// reapplied with the text colour, where -1 again selects the theme colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Schedule a refresh of the playlist
	 */
	private void expandPlaylist()
	{
		// The playlist built here is registered with the manager before the service starts. The
		// intent names the resource arrays, the shared file and SAVE_AFTER_EXPANDING. The reply,
		// PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, hides the spinner shown below.
		Intent serviceIntent = new Intent("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio174999/playlist_649823_550641_174999";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174999_track_files);
		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174999_track_titles);
		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio174999_track_descriptions);
		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174999_track_types);
		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio174999_playlist.json");
		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshProgress();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set the "now playing" text label
	 */
	private void setTrackTitle(String text)
	{
		// statusText is set even when the view can't be found. onSaveInstanceState still keeps the
		// latest text, and the Stopped and now-playing checks compare against it.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Created in onCreate. saveListState and updateTrackList use it to store and restore the first
	 * fully visible row.
	 */
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * Show the current playlist in the track list
	 */
	void updateTrackList()
	{
		// The first call creates the adapter; later calls only swap its playlist. The list then
		// scrolls to the row saved by saveListState, or to 0 when none is saved.
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio174999));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int savedIndex = preferences.getInt("listIndex", 0);

				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(savedIndex);
				}
			}

			// Track 0 starts automatically only if the service is stopped, or paused on another
			// playlist. needsRefresh is cleared only once both a playlist and the service exist,
			// so otherwise the request waits.
			if (needsRefresh) {
				if (playlist != null && audioService != null) {
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrack(0);
					}

					needsRefresh = false;
				}
			}
		}
	}

	/// Whether the current playlist can be expanded
	private boolean playlistIsExpandable;

	private void saveListState()
	{
		if (trackLayoutManager != null) {
			// Stored in this activity's own preferences from getPreferences, not in the shared
			// file that holds the shuffle and repeat modes.
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row the position is NO_POSITION, which is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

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
	 * Save the current playlist to disk
	 */
	private void savePlaylist()
	{
		// The current playlist, even a null one, is registered with the manager before the SAVE
		// intent starts.
		Intent serviceIntent = new Intent("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.action.SAVE", null, this,
				com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.class);

		serviceIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio174999_playlist.json");
		com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/// The request to turn on the refresh progress indicator if and when the menu item exists
	private boolean startProgressWhenReady;

	/// Whether to show the refresh action in the action bar
	private boolean needRefreshAction;

	/**
	 * Null until onCreateOptionsMenu runs, and also when the refresh action is not needed.
	 */
	private MenuItem refreshMenuItem;

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// shouldRestart starts true. It is turned off when there is no service, or when the
			// service holds a playlist other than the old UI one; the check runs before playlist
			// is replaced.
			String action = intent.getAction();
			boolean shouldRestart = true;

			if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it isn't playing a different playlist
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					shouldRestart = false;
				}
				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					// The saved modes override whatever modes the manager's copy carries.
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// syncServicePlaylist already hands the list to the service when one exists;
					// the shouldRestart block below sets it again along with trackIndex.
					syncServicePlaylist(playlist);

					updateTrackList();

					updateShuffleIcon(getSavedShuffleMode());

					updateRepeatIcon(getSavedRepeatMode());

					// A freshly loaded playlist is written straight back through savePlaylist.
					savePlaylist();

					if (shouldRestart) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from resources, which also
				// shows the spinner.
				expandPlaylist();
			} else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					shouldRestart = false;
				}

				Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();

				Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = com.fennorex.aghanimihjdi201.Audio174999_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					updateShuffleIcon(getSavedShuffleMode());

					updateRepeatIcon(getSavedRepeatMode());

					if (shouldRestart) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}

			else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fennorex.aghanimihjdi201.Audio174999.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has any
					// effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						// Expanding failed: stop the progress indicator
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

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's current track selected
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to playlist before calling, so the matches check below
		// compares the service's list with the new one. A service with no playlist simply receives
		// the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.validate();

				// When the lists differ but are the same playlist, the service's current track
				// carries over. Example: the service at index 3, whose item equals its current
				// item, keeps 3. Otherwise the playing item is searched by item, then by URI, and
				// a miss leaves the new list's index as is.
				if (!audioServicePlaylist.matches(playlist)) {
					// A different playlist returns early and leaves the service untouched, so a
					// load never replaces other playback.
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentTrack = audioServicePlaylist.getCurrentIndex();

					if (currentTrack == -1
						|| !AudioItem.sameTrack(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();

						if (playingItem != null) {
							currentTrack = newPlaylist.indexOf(playingItem);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The new list takes the service's playback state whenever the service already had
				// a playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/// This receiver receives "set ringtone" messages from SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;

	void hideRefreshProgress()
	{
		// Also clears any pending start request, so a menu built later won't show the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	private void showRefreshProgress()
	{
		// If the refresh item exists, replace it with a progress spinner
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

			// Clear the request to start the progress when the menu is ready
			startProgressWhenReady = false;
		} else {
			// The menu hasn't been created yet; set the flag to start the progress when it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Set the totalTimeView TextView's text. Creates the view lazily.
	 * 
	 * @param totalString
	 *            The formatted string to show in the TextView
	 */
	private void setTotalTimeText(String totalString)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalString);
		}
	}
}
