/*
 * Runs an audio screen that shows a playlist as a list with a player bar, and drives a separately
 * bound AudioService by starting it with action intents it gets from that service. The playlist
 * comes from one of two places. It is built on the spot from resource arrays, or, when expandable,
 * it is loaded or expanded by the Audio175000_PlaylistManager service, which reports back through
 * broadcasts and hands the result over through its static current-playlist slot. Shuffle and
 * repeat choices are stored in a shared preferences file and copied to both the local and the
 * service playlist. Player state changes arrive as broadcasts that update the seek bar, buttons
 * and title. Track info is fetched by background tasks behind a progress dialog, and setting a
 * system sound passes through a write-settings step and then a storage-permission step before
 * SetRingtoneService is started.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar buttons and also the adapter's
 * track-click and context-menu listener, so list rows and buttons both route back into methods of
 * this class.
 */
public class Audio175000 extends AndromoActivity implements android.view.View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop, and the null checks in onStart keep a receiver from being registered twice.
	 */
	private Audio175000.AudioServiceReceiver audioServiceReceiver;
	private Audio175000.SetRingtoneReceiver setRingtoneReceiver;
	private Audio175000.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by playerConnection when the binding connects and cleared only in onDestroy, so after
	 * onStop it can still point at the service while serviceBound is false; callers test it for
	 * null because clicks and broadcasts can arrive before the first connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	/**
	 * These switches are checked twice: when the track context menu is built and again when one of
	 * its entries is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Audio175000.CacheSyncTask syncTask;
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
	 * set and removes the item otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a progress request made before the options menu existed, so that
	 * onCreateOptionsMenu can swap in the spinner once it has found the refresh item.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * The info dialog's contents live in these fields rather than in the dialog, so
	 * onSaveInstanceState can store them and onPrepareDialog can refill a dialog that is shown
	 * again.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is set by the info menu entry, read by onPrepareDialog
	 * to start the fetch, cleared when a result or failure arrives, and saved so that onCreate can
	 * tell a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Read by hasChangedHtml from the task thread's callers and restored from and saved to
	 * instance state; a live-stream uri equal to it skips the network fetch.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private View trackInfoView;
	private boolean pendingPlaylistRefresh;
	private CacheLoader pendingLoader;
	private int displayRotation = -1;
	private boolean configChangeRetained;
	private Toast toast = null;
	/**
	 * Both colors start with the same value and are replaced by applyThemeColors, first from the
	 * theme in onCreate and later from the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int defaultColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives. This lets onStart avoid binding twice while a connection is pending, and
	 * it lets onStop unbind even if the connection never came.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private int toolbarColor;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private static boolean initialLaunch = true;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so task callbacks post their dialog and toast
	 * work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means not yet resolved; onCreate fills it once, and both share paths use it for the
	 * fallback text when no track label can be built.
	 */
	int defaultTextResId = -1;
	/*
	 * Handle permission for Marshmallow (SDK level 23)
	*/
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode it remembers which system-sound action (1 ringtone, 2
	 * notification, 3 alarm) and which playlist index are waiting on a permission; -1 in both
	 * means nothing is pending.
	 */
	private int pendingItemId = -1;
	/**
	 * These keys go into the same preferences file that getPlaylistMode and getRepeatMode read,
	 * storing the enum name that valueOf parses back.
	 */
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	/**
	 * Handles the player binding: it stores the service, refreshes the seek bar, restarts the
	 * blink when playback is already paused, reconciles the two playlists and redraws the mode
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be a LocalBinder whose service reference yields the
			// AudioService instance.
			audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;
			updateSeekBar();
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkTimer != null)
					blinkTimer.start();
			}

			// If the service holds no tracks, it receives this playlist with autostart off, so
			// nothing starts playing. If it already holds the same playlist, the activity adopts
			// the service's instance so that both sides share one object and the adapter shows the
			// service's cursor. If it holds a different playlist, both are left alone.
			if((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else if(playlist.isSameAs(servicePlaylist)) {
					// Only copy tracks if it's still the same playlist
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A refresh that was waiting for the service is completed here by starting the
				// first track, and the flag is cleared so this happens once.
				if(pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// The modes are read from preferences, not from the service, so the indicators show
			// the stored choice.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service and asks it to load its records from the named cache file; on
	 * disconnect it clears the bound flag and drops the pending loader, but audioCacheService
	 * itself is kept.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheBound = true;

			audioCacheService.requestLoad("Audio175000_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible. Paused starts the
	 * blinking; Playing, Stopped and Preparing stop it and leave the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkVisible holds the state to apply on this tick and is flipped afterwards, so
			// consecutive ticks alternate; starting from false, the first tick hides the label.
			if(currentTimeView != null) {
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays. Each run copies the position into the seek
	 * bar and label, then reposts itself only if the service is still playing, so the loop stops
	 * by itself on pause or stop and is started again by updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service reports none, so the label falls back to
					// 0:00.
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text from a track's title followed by its non-empty artist, album and year in
	 * parentheses, then the uri when it is shareable. Without a title the label is the raw uri,
	 * and with neither it is empty. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". The result is then formatted into the listening_to string.
	 */
	private String trackLabel(AudioItem item) {
		String trackLabel = "";
		if((item != null) && (item.title != null) && (item.title.length() > 0)) {
			trackLabel = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = ((artist != null) && (artist.length() > 0));
			boolean haveAlbum = ((album != null) && (album.length() > 0));
			boolean haveYear = ((year != null) && (year.length() > 0));
			// A comma separator is added only before a part that follows an earlier present part,
			// so "(A, B)" never starts with a comma.
			if(haveArtist || haveAlbum || haveYear) {
				trackLabel += " (";
				if(haveArtist) {
					trackLabel += artist;
					if(haveAlbum)
						trackLabel += ", " + album;
					if(haveYear)
						trackLabel += ", " + year;
				} else if(haveAlbum) {
					trackLabel += album;
					if(haveYear)
						trackLabel += ", " + year;
				} else if(haveYear)
					trackLabel += year;
				trackLabel += ")";
			}

			// The uri is added only for items that report a shareable uri, separated from the
			// title part by one space.
			if(item.hasShareableUri()) {
				if(trackLabel.length() > 0)
					trackLabel += " ";
				trackLabel += item.uri;
			}
		} else if((item != null) && (item.uri != null) && (item.uri.length() > 0))
			trackLabel = item.uri;

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling as needed,
	 * then updates the indicator, stores the choice and shows the optional toast. A null or empty
	 * toast text shows nothing, which the menu entries use.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		// The service playlist is shuffled on its own only when there is no local playlist or its
		// tracks differ from the local one's. When they have the same tracks it only takes the new
		// mode, so the tracks are not shuffled a second time.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				if(((playlist != null) && !servicePlaylist.hasSameTracks(playlist)) || (playlist == null))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Update preferences
		SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
		// commit writes synchronously, so the next getPlaylistMode call, for example from
		// onPrepareOptionsMenu, already sees the new value.
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(Audio175000.PLAYLIST_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}

		// Toast
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the accent tint; SEQUENTIAL and any
	 * other value reset the drawable and use the default tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch(mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The preference wins. Because a missing key yields the OFF name, the playlist and service
	 * fallbacks run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Preferences overrides other playlist settings
		SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(Audio175000.REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Preferences overrides other playlist settings
		SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(Audio175000.PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Unlike setPlaylistMode, this goes through the service's own setRepeatMode rather than
	 * touching its playlist, then updates the local playlist, the indicator and the stored
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// Feed repeat mode to the service
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update the local playlist
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Update preferences
		SharedPreferences settings = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(Audio175000.REPEAT_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}

		// Toast
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK is the only mode that swaps to the repeat-one icon; OFF and unknown values use the
	 * default tint, and the other modes use the accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True only when the service is known and holds a playlist that isSameAs the local one. This
	 * gates every player broadcast and decides whether prev and next send service commands or just
	 * move the local cursor.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
		return isCurrent;
	}

	/**
	 * Below Android 6.0 there is no separate grant for writing system settings, so the check
	 * passes at once.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		/*
		 * On SDK level >= 23 writing system settings needs a permission granted through the Settings screen.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the pending action and item, then explains why the permission is needed. OK opens
	 * the system write-settings screen for this package with request code 50, and onActivityResult
	 * continues from there. Cancel, Back or any other button clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemId = -1;
			}
		};

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fennorex.aghanimihjdi201"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Second step of the system-sound flow. If storage access is already held, it applies the
	 * sound at once and clears the pending state. Otherwise it asks, through a rationale dialog
	 * first when the platform suggests one, and onRequestPermissionsResult finishes with
	 * pendingItemId.
	 */
	private void requestWriteStoragePermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		pendingItemId = itemId;
		/*
		 * Handle WRITE_EXTERNAL_STORAGE permission
		 */
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			/*
			 * Permission is not granted. If a rationale should be shown, tell the user why we need it.
			 */
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemId = -1;
					}
				};

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the stored
								// permissionRequestCode field rather than the method argument.
								ActivityCompat.requestPermissions(Audio175000.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				/*
				 * Request permission now.
				 */
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			/*
			 * Permission is granted, just go a head with the current action.
			 */
			switch(requestCode) {
				// Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm; other
				// codes do nothing.
				case 1:
					setAsSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSystemSound(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by Back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Keeps one Toast instance and updates its text for each message; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means none was supplied, so the accent comes from the toolbar theme.
	 * defaultColor is then taken from the same theme with the accent as fallback. Transport
	 * buttons, the title and the times get the accent, while the shuffle and repeat indicators get
	 * the default color.
	 */
	private void applyThemeColors(int swatchColor) {
		if(swatchColor == -1) {
			// Get the swatch color of the current theme
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(attr != 0) {
				Context wrapper = ThemeUtils.resolveTheme(this, attr);
				accentColor = ThemeUtils.getColor(wrapper);
			}
		} else {
			accentColor = swatchColor;
		}
		// Seeded with the accent so it has a value when the toolbar_theme attribute resolves to 0.
		defaultColor = accentColor;
		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(attr != 0) {
			Context wrapper = ThemeUtils.resolveTheme(this, attr);
			defaultColor = ThemeUtils.getColor(wrapper, accentColor);
		}

		ImageView play = findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(accentColor);
		TextView currentTime = findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView prev = findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = findViewById(R.id.time_total);
		if(totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	/**
	 * Counts as having phone service when no TelephonyManager is available, and otherwise when the
	 * phone type is not PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			hasPhoneService = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhoneService;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones only, the device has phone service. Each
	 * failing check shows a long toast. When all pass, SetRingtoneService is started with the
	 * item, the playlist folder and the sound type.
	 */
	private void setAsSystemSound(int itemId, int soundType) {
		String extStorageState = Environment.getExternalStorageState();
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(extStorageState);
		if(hasStorage) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(itemId))
					item = playlist.getItem(itemId);
				if(item != null) {
					if(!item.source.isLiveStream()) {
						if(!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					} else {
						String soundTypeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show an explanation
			String soundTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = "";
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Playback counts as playing here only if the service is on this screen's playlist, so another
	 * playlist's playback still shows the play button. The two buttons are kept in opposite
	 * visibility.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null) {
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null) {
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the local cursor, hands the playlist to the service and starts the service's play
	 * action with the chosen index. It does nothing when the adapter has no item at that position
	 * or no service is known. The title view is cleared so that updateSeekBar reads the new
	 * now-playing text.
	 */
	private void playTrackAt(int position) {
		if(playlist != null)
			playlist.setCurrentIndex(position);

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);

				// Start service
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", position);
				startService(intent);

				// Reset the titles of the player
				titleView = null;

				// Bind to singleton player (start if needed)
				if(!serviceBound) {
					// onStop clears serviceBound but keeps audioService, so this rebinds with the
					// same play intent; when already bound, the seek bar is refreshed at once.
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else
					updateSeekBar();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age. The
	 * answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs) {
		Intent initIntent = new Intent("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.action.LOAD", null, Audio175000.this, Audio175000_PlaylistManager.class);
		initIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio175000_playlist.json");
		initIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(initIntent);
	}

	/**
	 * Null never counts as changed; any other value counts as changed unless it equals
	 * lastBadHtml.
	 */
	private boolean hasChangedHtml(String html) {
		boolean changed = (html != null) && !html.equals(lastBadHtml);
		return changed;
	}

	/**
	 * Needs the cache service and a non-empty url, then checks the file at the cache service's
	 * path for that url.
	 */
	private boolean cacheFileExists(String url) {
		return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * May be called from a task's thread, so all dialog work is posted to the main-thread handler.
	 * A null info or the empty instance (compared by reference) leaves only the item's title.
	 * Otherwise the song title is appended after a blank line and a listeners and bitrate block is
	 * built. Artist, album and year are blanked because a stream has none.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					if((info == null) || (info == ShoutcastInfo.empty())) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if(info.getSongTitle().length() > 0)
							trackTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackTitle = item.title;
						// A non-zero online field selects the online status text.
						String status = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackShoutcast = status
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_INFO);

				}
			});
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * row saved under listIndex. A pending refresh starts the first track only when the service is
	 * stopped, or paused on a different playlist, so playback of this playlist is not interrupted.
	 */
	void refreshPlaylistView() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio175000));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			// getPreferences is the activity's private file, separate from the shared file that
			// holds the mode choices.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
				boolean playingTheSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingTheSamePlaylist)) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Replaces the refresh item with a spinner layout; before the options menu exists it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	void hideRefreshProgress() {
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Builds a playlist with the stored modes and parks it in the manager's static slot, then
	 * starts the expand action with the resource array ids and save-after-expanding set. The
	 * manager reports back with PLAYLIST_EXPANDED, which reads that same static slot.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio175000_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio175000/playlist_649823_550641_175000";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio175000_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", R.array.Audio175000_track_files);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio175000_track_titles);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio175000_track_descriptions);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio175000_track_types);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio175000_playlist.json");
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still reflects
	 * the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null)
			titleView = findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}

	/**
	 * The view is looked up lazily and cached; onStop leaves this cache in place.
	 */
	private void setCurrentTimeText(String currentTime) {
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime) {
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. It is enabled only while
	 * the service plays this playlist. Its maximum is the duration, and a position or duration of
	 * -1 shows 0:00. The progress loop starts if the service is playing, and the play and pause
	 * buttons are set to match.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if(titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if(totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A drag moves playback only while the service is on this playlist, but the time
				// label follows the drag either way; changes not made by the user are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && (audioService != null)) {
							// Change seeking location
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							// Update time
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static slot before the save action starts,
	 * so the manager writes this instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.action.SAVE", null, this, Audio175000_PlaylistManager.class);
		saveIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio175000_playlist.json");
		Audio175000_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index; nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the track that is currently played
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only when the service's old playlist does not match the local one is the index
		// recomputed, and then only if old and new are the same playlist. The old index is kept if
		// it still points at the service's current item; otherwise the new list is searched by
		// item, then by uri. Example: the service plays uri X, and the new list holds X at 5, so
		// its cursor becomes 5. The service's state is then copied and the new list handed over.
		if((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.validate();
				if(!oldPlaylist.matches(playlist)) {
					if(!oldPlaylist.isSameAs(newPlaylist))
						return;
					int index = oldPlaylist.getCurrentIndex();
					if((index == -1) || !AudioItem.sameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Recompute by comparing current item to new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							// First, try a direct match
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								// Otherwise, use the URL
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
							index = -1;
					}

					// Set new (computed) index
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copy state
				newPlaylist.playbackState = audioService.getState();
			}

			// Copy updated playlist to the service
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Ids for the managed dialogs shown through showDialog and removeDialog; onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	static final int DIALOG_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Negative ids are ignored.
	 */
	@Override
	public void onTrackSelected(int itemId) {
		if(itemId >= 0) {
			playTrackAt(itemId);
		}
	}

	/**
	 * The group id encodes the action and the item id carries the playlist index, and
	 * onContextItemSelected reads both back. Groups: 6 info, 1 ringtone (only with phone service),
	 * 2 notification, 3 alarm, 4 share. An invalid index adds no entries.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
		if(playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its switch and phone service; the other entries need
			// only their switch.
			if(ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Codes 1 to 3 match those passed to requestPermissions. An empty result array, as with a
	 * cancelled request, applies nothing, and the pending state is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemId = -1;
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
		return Audio175000.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from the write-settings screen, which returns no grant result, so the
	 * permission is checked again. If it is granted, the saved request continues to the storage
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if((permissionRequestCode != -1) && (pendingItemId != -1)) {
					requestWriteStoragePermission(permissionRequestCode, pendingItemId);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist over and sends the play action with the local current index, or 0
	 * without a playlist. Pause and stop only send actions. Prev and next command the service when
	 * it is on this playlist; otherwise they move only the local cursor and redraw, without
	 * playing.
	 */
	@Override
	public void onClick(View clicked) {
		if(clicked != null) {
			int id = clicked.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist index stored by onCreateTrackContextMenu, and the group id
	 * selects the action; an id of -1 or an unknown group goes to the superclass. Each listed
	 * group reports the event as handled even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// Get the selected item position we stored
		int itemId = item.getItemId();
		if(itemId != -1) {
			switch(item.getGroupId()) {
				// The share text comes from trackLabel, with the default text used when the label
				// is empty.
				case 4: {
					if(shareMenuEnabled) {
						Intent intent = null;
						AudioItem track;
						if(playlist != null) {
							track = playlist.getItem(itemId);
							if(track != null) {
								String urlLabel = trackLabel(track);
								if(urlLabel.length() == 0)
									urlLabel = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, urlLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				}

				// If writing settings is allowed, it goes straight to the storage step; otherwise
				// it first asks for the write-settings grant, which returns through
				// onActivityResult.
				case 1:
					if(ringtoneMenuEnabled) {
						if(canWriteSettings())
							requestWriteStoragePermission(1, itemId);
						else
							requestWriteSettingsPermission(1, itemId);
					}
					handled = true;
					break;

				case 2:
					if(notificationMenuEnabled) {
						if(canWriteSettings())
							requestWriteStoragePermission(2, itemId);
						else
							requestWriteSettingsPermission(2, itemId);
					}
					handled = true;
					break;

				case 3:
					if(alarmMenuEnabled) {
						if(canWriteSettings())
							requestWriteStoragePermission(3, itemId);
						else
							requestWriteSettingsPermission(3, itemId);
					}
					handled = true;
					break;

				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch.
				case 6:
					AudioItem infoItem = null;
					if(playlist != null) {
						infoItem = playlist.getItem(itemId);
						if(infoItem != null) {

							// Show the dialog for track information
							pendingTrackItem = infoItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					handled = true;
					break;

				// Groups 14 and 15 both start the chosen track.
				case 14:
					playTrackAt(itemId);
					handled = true;
					break;

				case 15:
					playTrackAt(itemId);
					handled = true;
					break;

				// Pause is sent only when the row is the current track of the service's playlist.
				case 16:
					if((audioService != null) && (playlist != null)) {
						boolean canPlay = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if(canPlay) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 17:
					if((audioService != null) && (playlist != null)) {
						boolean canPlay = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if(canPlay) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				// Rewinds. For the track being played it seeks the service to 0 and resets the
				// cached progress. For any other track it resets only the cached progress, and
				// only when the cache service is bound. The list is redrawn after either change.
				case 18:
					if((audioService != null) && (playlist != null)) {
						boolean updated = false;
						boolean canPlay = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if(canPlay) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						} else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
						if(updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;

				// Group 11 downloads with autoplay and group 12 without. Non-downloadable items
				// and live streams are skipped. The bound cache service is called directly;
				// otherwise a DOWNLOAD intent is started.
				case 11:
					if(playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null) {
							if(trackItem.isDownloadable()) {
								if(!trackItem.source.isLiveStream()) {
									if(audioCacheService != null)
										audioCacheService.download(trackItem.uri, false, true);
									else {
										Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
										intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;

				case 12:
					if(playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null) {
							if(trackItem.isDownloadable()) {
								if(!trackItem.source.isLiveStream()) {
									if(audioCacheService != null)
										audioCacheService.download(trackItem.uri, false, false);
									else {
										Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
										intent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the bound cache service; there is no intent fallback here.
				case 13:
					if((audioCacheService != null) && (playlist != null)) {
						AudioItem removeItem = playlist.getItem(itemId);
						if(removeItem != null)
							audioCacheService.cancelDownload(removeItem.uri);
					}
					handled = true;
					break;

				// Deletion uses the bound cache service, or falls back to a DELETE intent when it
				// is not bound.
				case 19:
					if(playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null) {

							if(audioCacheService != null) {
								audioCacheService.deleteItem(trackItem.uri);
							} else {
								Intent intent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the screen in order: toolbar title, player bar, button wiring and list. It then
	 * restores the dialog and refresh state, chooses where the playlist comes from, and finally
	 * sets the volume stream, ads, display rotation and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingInfo = false;
		boolean gettingInfo = false;

		super.onCreate(savedInstanceState);

		// Set activity title
		setToolbarTitle(R.string.Audio175000_activity_title);

		// The player bar is a stub replaced by the music_controls layout; if inflation yields
		// nothing, the stub is hidden.
		ViewStub music = findViewById(R.id.music_controls);
		if(music != null) {
			music.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id given in its own layout.
			music.setInflatedId(View.NO_ID);
			View view = music.inflate();
			if(view == null)
				music.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain the recycler, since it is used without a null check here and in
		// many handlers.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get resources
		if(defaultTextResId == -1)
			defaultTextResId = AppStrings.getDefaultTextResId(this);

		// Restores what onSaveInstanceState wrote, using the same keys; showingInfo and
		// gettingInfo also feed the max-age choice below.
		if(savedInstanceState != null) {
			showingTrackInfo = showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = (pendingTrackItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				// We need to explicitly set this otherwise the progress meter will change it
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Initialize internal variables (if needed)
		pendingPlaylistRefresh = false;

		// If the manager is not already loading, an expandable playlist is requested from it, and
		// a fixed one is built at once from the four resource arrays and shown. If a load is
		// already under way, the flags are recomputed only on a fresh start, the spinner is shown
		// while expanding, and the result arrives as a broadcast.
		if(!Audio175000_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio175000_track_types, R.array.Audio175000_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// While track info was shown or being fetched before recreation, the load is
				// requested with max age 0 instead of one day.
				long maxAge = (!showingInfo && !gettingInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio175000/playlist_649823_550641_175000";
				expander.withResources(this, R.array.Audio175000_track_files, R.array.Audio175000_track_titles, R.array.Audio175000_track_descriptions, R.array.Audio175000_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio175000_track_types, R.array.Audio175000_track_files);

			if(Audio175000_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Set audio control type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Set display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the accent from the theme, since no toolbar swatch is
		// known yet.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll. OK and Back both clear showingTrackInfo, so a closed
	 * dialog is not restored. The progress dialog's cancel stops the running task and removes the
	 * dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// If OK or Close, forget track info
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// If BACK was pressed, forget track info too
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task running, a cancel leaves pendingTrackItem and the dialog in
						// place.
						if(infoTask != null) {
							// Cancel download
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Shows share as a permanent action when enabled and removes it otherwise. It keeps the
	 * refresh item only when needRefreshAction is set, storing it for showRefreshProgress and
	 * applying a spinner request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set share option
		if(shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Make sure it's gone
			menu.removeItem(R.id.share);
		}

		// Get the menu into a variable
		if(needRefreshAction) {
			// The stored item is what showRefreshProgress and hideRefreshProgress swap the spinner
			// into and out of.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info fetch, forgets the service and stops the blinker; unbinding and receiver
	 * removal already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();
	}

	/**
	 * Items that set handled stay here, and the rest fall through to the superclass. The shuffle
	 * entries never set handled, so the superclass also sees them. The repeat entries act only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Prefers the service's now-playing text unless it is the no_track string, then
			// appends the current item's shareable uri. Without a track on the service it labels
			// the local current item, and it falls back to the default text when all else is
			// empty.
			case R.id.share:
				String urlLabel = "";
				if((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						urlLabel = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.hasShareableUri()) {
						if(urlLabel.length() > 0)
							urlLabel += " ";
						urlLabel += currentItem.uri;
					}
				} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					urlLabel = trackLabel(playlist.getCurrentItem());
				}

				if(urlLabel.length() == 0)
					urlLabel = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, urlLabel);
				startActivity(intent);
				handled = true;
				break;

			// The list position is saved before expanding so that refreshPlaylistView can scroll
			// back to it when the new playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				// No event handled
				break;
		}

		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Saving here, on every pause, is what gives refreshPlaylistView a row to return to when the
	 * screen comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save list position
		savePlaybackState();

		configChangeRetained = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section and
	 * hides its heading, line and text when the value is empty. For the progress dialog it starts
	 * the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_INFO) {
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView title = trackInfoView.findViewById(R.id.title_text);
				if(title != null) {
					if((trackTitle != null) && (trackTitle.length() > 0)) {
						title.setText(trackTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = trackInfoView.findViewById(R.id.artist_text);
				if((trackArtist != null) && (trackArtist.length() > 0)) {
					if(artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if(artistSeparator != null)
						artistSeparator.setVisibility(View.VISIBLE);
					if(artist != null) {
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if(artistSeparator != null)
						artistSeparator.setVisibility(View.GONE);
					if(artist != null)
						artist.setVisibility(View.GONE);
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView album = trackInfoView.findViewById(R.id.album_text);
				if((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if(albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if(albumSeparator != null)
						albumSeparator.setVisibility(View.VISIBLE);
					if(album != null) {
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if(albumSeparator != null)
						albumSeparator.setVisibility(View.GONE);
					if(album != null)
						album.setVisibility(View.GONE);
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView year = trackInfoView.findViewById(R.id.year_text);
				if((trackYear != null) && (trackYear.length() > 0)) {
					if(yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if(yearSeparator != null)
						yearSeparator.setVisibility(View.VISIBLE);
					if(year != null) {
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if(yearSeparator != null)
						yearSeparator.setVisibility(View.GONE);
					if(year != null)
						year.setVisibility(View.GONE);
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if(shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if(shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.VISIBLE);
					if(shoutcast != null) {
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if(shoutcastSeparator != null)
						shoutcastSeparator.setVisibility(View.GONE);
					if(shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView description = trackInfoView.findViewById(R.id.description_text);
				if((trackDescription != null) && (trackDescription.length() > 0)) {
					if(descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if(descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.VISIBLE);
					if(description != null) {
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text has been laid
						// out; earlier, the view could not reach the saved offset.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if(descriptionSeparator != null)
						descriptionSeparator.setVisibility(View.GONE);
					if(description != null)
						description.setVisibility(View.GONE);
				}
			}
		} else if(id == DIALOG_PROGRESS) {
			// Live streams get ShoutcastInfoTask unless their uri equals lastBadHtml. Assets get
			// AssetInfoTask on an asset file descriptor, and anything else gets RemoteInfoTask.
			// With no item, the dialog is removed with an error toast.
			final AudioItem item = pendingTrackItem;
			if(item != null) {
				if(item.source.isLiveStream()) {
					if(hasChangedHtml(item.uri)) {
						ShoutcastInfoTask.PlaylistCallback trackInfoCallback = new ShoutcastInfoTask.PlaylistCallback() {
							@Override
							public final void onShoutcastInfo(ShoutcastInfo data) {
								showTrackInfo(item, data);
							}

							@Override
							public final void onShoutcastError(String url, int code) {
								// Every error code is a failure, reported to the user. The task
								// then calls onShoutcastInfo(null), which shows the item's own info.
								boolean shouldShow = true;
								// Clears the fetch state and removes the progress dialog before
								// posting the toast, so a later info request starts fresh.
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);
								if(shouldShow) {
									if(handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Audio175000.this, R.string.error_failed_to_open_track, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(trackInfoCallback);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						// Skips the network and shows the item's own title and description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Shared by the asset and remote tasks. Either way it clears the fetch state
					// and removes the progress dialog at the end, whether it shows the info dialog
					// or the error toast.
					MetadataListener trackInfoCallback = new MetadataListener() {
						@Override
						public final void onMetadata(TrackMetadata data) {
							infoTask = null;
							pendingTrackItem = null;
							// The tags fill artist, album and year; no tags means the track could
							// not be read, which is reported to the user.
							if(data != null) {
								trackTitle = item.title;
								trackArtist = data.artist;
								trackAlbum = data.album;
								trackYear = data.year;
								trackShoutcast = "";
								trackDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_INFO);
							} else {
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Toast.makeText(Audio175000.this, R.string.error_failed_to_open_track, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
							removeDialog(DIALOG_PROGRESS);
						}
					};
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
						infoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist.folder;
							// The playlist folder is prefixed when non-empty. Example: folder
							// "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
							// folder leaves "a.mp3".
							String filename = ((folder != null) && !"".equals(folder)) ? (folder + "/" + url) : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch(IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										Toast.makeText(Audio175000.this, R.string.error_failed_to_open_track, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio175000.this, R.string.error_could_not_get_current_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current stored shuffle and repeat modes each time
	 * the menu is about to show; an unknown repeat mode selects the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;

		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if(subMenuItem != null) {
			SubMenu shuffleSubMenu = subMenuItem.getSubMenu();
			if(shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(menuId);
				if(shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if(subMenuItem != null) {
			SubMenu repeatSubMenu = subMenuItem.getSubMenu();
			if(repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(menuId);
				if(repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only for expandable playlists. An EXPANDED status expands again, a SAVED status reloads with
	 * a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			// Continue auto-refresh to playlist (if needed)
			AdLoader.refresh();
			PlaylistStatus status = Audio175000_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	 * Marks that the instance is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while the info dialog is shown; otherwise
	 * the last stored value is kept. The keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player and registers the three receivers each time the activity becomes
	 * visible; onStop undoes both.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to singleton player (start if needed)
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed, and the START action and player type
			// travel with the binding intent.
			Intent intent = new Intent("com.fennorex.aghanimihjdi201.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to notify of playback changes
		if(audioServiceReceiver == null) {
			// Player events: state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, intentFilter);
		}

		// Bind to notify of ringtone changes
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				AudioCacheService.registerAppReceiver(this, setRingtoneReceiver, intentFilter);
		}

		// Bind to notify of playlist loads, expands, and saves
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				AudioCacheService.registerAppReceiver(this, playlistManagerReceiver, intentFilter);
		}

		// The service may not be connected yet, in which case the bar is disabled until
		// onServiceConnected refreshes it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * releases the binding and receivers, and forgets cached views so that the next start looks
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Finish saving playlist if needed
		if(playlistExpandable && !Audio175000_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel cache sync
		Audio175000.CacheSyncTask task = syncTask;
		if(task != null) {
			task.cancel(true);
			syncTask = null;
		}

		// Unbind singleton player changes
		if(serviceBound || bindRequested) {
			// A pending bindService also counts, so a connection that never arrived is still
			// released.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind change notifications
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unbind ringtone changes notifications
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unbind playlist changes notifications
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forget loaded elements
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A title color of -1 means no swatch, so the player bar background is left unchanged; the
	 * swatch color is passed on, with -1 making applyThemeColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
		if(titleColor != -1) {
			// Tint the music controls background
			toolbarColor = titleColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every event unless the service is playing this screen's playlist. Each event updates
	 * the seek bar, buttons, title or blink to match the reported state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive player events
			final String action = intent.getAction();
			if(isPlayingCurrentPlaylist()) {
				if("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");
					// The state extra is parsed with valueOf, so a missing or unknown name throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch(state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Stopped:
							if(seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text.
							if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						// A pause starts the blink, and playing, stopping or preparing stops it
						// again.
						case Paused:
							updatePlayPauseButtons(false);
							if(blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						case Preparing:
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						default:
							break;
					}
					// Rows are redrawn after every state change so each row's playing status
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else if("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED".equals(action)) {
					// Position events are dropped while the seek bar is not looked up, for example
					// before updateSeekBar has run.
					if(seekBar != null) {
						int seekPosition = intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string. While the service is stopped, any
					// other text is replaced with an empty title unless the title already shows
					// no_track.
					String nowPlayingText = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT");
					if((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
						if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if("com.fennorex.aghanimihjdi201.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Recognizes the set and error broadcasts from SetRingtoneService but takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it to the
	 * service and redraw. LOADED also saves and restores the seek bar and blink, while EXPANDED
	 * hides the spinner. NOT_LOADED falls back to expanding, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old local playlist; a service with no playlist counts as being on
				// the same one.
				boolean serviceOnSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio175000_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// A service that followed the old playlist is moved to the new instance and
					// its trackIndex reset.
					if(serviceOnSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is built by expanding.
				expandPlaylist();
			} else if("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceOnSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio175000_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if(serviceOnSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.fennorex.aghanimihjdi201.Audio175000.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Report error based on status
				String statusString = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING has a response, which takes the spinner down; other
				// statuses are ignored.
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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
	 * Reconciles the cache records of every playlist item with the cached files and the player's
	 * state in the background, returning whether anything changed so that onPostExecute can redraw
	 * the list. The activity field must be set before execute, since doInBackground reads the
	 * playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio175000 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean fileCacheEnabled = CacheSettings.isCachingEnabled();
				boolean cacheQueueEnabled = CacheSettings.isQueueDownloadsEnabled();
				if(activity.audioService != null) {
					boolean audioServicePlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another playlist, AudioItem.empty() stands in for its
					// current item in the comparisons below.
					AudioItem pendingItem = audioServicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for(int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean isPendingItem = item.isSameTrack(pendingItem);
							if(activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded loses that mark if caching is off or
								// its file is missing. Example: caching enabled but the file
								// deleted clears the flag.
								if(cacheItem.downloaded && !(fileCacheEnabled && activity.cacheFileExists(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued items are downloaded only when queueing is enabled, and
								// only if they are downloadable and not live streams.
								if(cacheQueueEnabled && (status == CacheItem.CacheStatus.QUEUED)) {
									// If item is not Streaming, download it. If it is, then we can just play it from there.
									if(item.isDownloadable() && !item.source.isLiveStream())
										activity.audioCacheService.download(item.uri, false, false);
								} else if((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									// A PLAYING or STREAMING record that is not the service's
									// current item on this playlist is reset to STOPPED.
									if(!audioServicePlaylistIsCurrent || !isPendingItem) {
										// Reset cache status
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}

							}
							// The service's current item on this playlist gets STREAMING or
							// PLAYING while playing, PAUSED while paused, and is left unchanged
							// when stopped.
							if(audioServicePlaylistIsCurrent && isPendingItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for(int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							if(activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if(cacheItem.downloaded && !(fileCacheEnabled && activity.cacheFileExists(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object results) {
			// The background result is a Boolean; the list is redrawn only when the task was not
			// cancelled and at least one record changed.
			boolean changed = ((Boolean) results).booleanValue();
			if(!isCancelled() && changed) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
