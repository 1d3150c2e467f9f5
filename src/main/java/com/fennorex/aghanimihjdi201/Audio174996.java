/*
 * Shows a list of audio tracks above a bar of play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through an AudioService that is bound in onStart and unbound in
 * onStop. The playlist is built straight from resource arrays, or, when it is expandable,
 * requested from Audio174996_PlaylistManager by intents (load, expand, save); the answers come
 * back as broadcasts that PlaylistManagerReceiver turns into the shared `playlist` field.
 * updateCurrentPlaylist hands that playlist to the service, and TrackListAdapter displays it.
 * Service state reaches the screen through AudioServiceReceiver broadcasts, which update the seek
 * bar, the time labels and the paused-time blinking. Shuffle and repeat modes are stored in
 * SharedPreferences. A per-track context menu sets sounds after permission steps, shares text, or
 * fetches track info into managed dialogs whose contents survive recreation through
 * onSaveInstanceState.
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
 * Implements the click listener for the control bar and both TrackListAdapter callbacks, so
 * refreshTrackList can pass this activity to the adapter three times: once as context and once for
 * each listener.
 */
public class Audio174996 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
	TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Used by refreshTrackList to scroll back to the saved "listIndex" and by saveListState to
	 * read the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;
	private static boolean defaultEnabled = true;
	private View trackInfoView;
	/**
	 * The action bar refresh entry; non-null only while refreshNeeded kept it in
	 * onCreateOptionsMenu, and showProgress swaps a spinner into it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showProgress call made before the options menu existed, so onCreateOptionsMenu
	 * can replay it; it is also carried across recreation in the saved state.
	 */
	private boolean progressPending;
	/**
	 * Compared by isNewHtml against a track URI; it is only ever filled from the saved instance
	 * state.
	 */
	volatile String lastHtml;
	private boolean retainingInstance;
	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when both describe the same list, after which both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	/**
	 * Static, so all instances share one checker for parent reachability under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable() { return navigationChecker.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private int toolbarColor;
	/**
	 * Tint for enabled controls; replaced by applyColorScheme once the theme or toolbar text color
	 * is known, and inactiveColor follows it there.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppStrings, and the share paths use it for
	 * the fallback text.
	 */
	int defaultTextResId = -1;
	/**
	 * Built while the activity is constructed, so posted runnables run on that thread; background
	 * info callbacks post through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * The track info dialog's contents. showTrackInfo or the metadata listener fill them,
	 * onPrepareDialog reads them, and onSaveInstanceState stores them, so an open dialog reappears
	 * after rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is saved as a parcelable so that a fetch interrupted
	 * by recreation is started again by onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoLoader infoTask;

	/*
	 *	Play/pause buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceConnected and serviceBinding together prevent a second bindService call; onStop
	 * unbinds when either one is set.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * One reused Toast, so a quick run of messages replaces the text instead of queuing toasts.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation, and the Stopped handling checks it to decide whether to blank the title.
	 */
	private String statusText;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Set to false in onCreate; when true, the first of refreshTrackList or onServiceConnected to
	 * run plays track 0 and clears it.
	 */
	private boolean needsAutoplay;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingLoad;
	/**
	 * Cancelled in onStop; it must have its activity field set before it is executed.
	 */
	private CacheSyncTask cacheTask;
	private static final String TAG = "Audio174996";
	private static final String ID_STRING = "649823_550641_174996";
	/**
	 * Playlist file name given to the playlist manager for load and save.
	 */
	private static final String PLAYLIST_NAME = "Audio174996_playlist.json";
	private static final String CACHE_FILE_NAME = "Audio174996_cache.dat";
	private static final String PREFERENCES_NAME = "com.fennorex.aghanimihjdi201.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	/**
	 * The three sound request codes double as the pendingSoundType values, so a permission
	 * result's request code tells which sound type to set.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
	static final int GET_TRACK_INFO_DIALOG_ID = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Keys for the saved instance state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * One day; the maximum age passed to loadPlaylist, except when a track info dialog has to be
	 * restored, in which case onCreate passes 0.
	 */
	private static final long EXPANDABLE_EXPIRATION_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * -1 means no sound request is waiting; both values are set together and cleared together once
	 * the request finishes or is refused.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Flipped on each blinker tick to alternate the current time label between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Builds the "listening to" share text for one track. A non-empty title gets the album, artist
	 * and year that are present added in parentheses, separated by ", ", followed by the URI when
	 * the track has a shareable one. Without a title, only a non-empty URI is used. For title
	 * "Song", no album, artist "Band" and year "1999", the text becomes "Song (Band, 1999)". A
	 * null track formats an empty string.
	 */
	private String buildTrackTitle(AudioItem track)
	{
		String title = "";
		if (track != null)
		{
			if (track.title != null && track.title.length() > 0)
			{
				title = track.title;
				boolean showAlbum;
				boolean showArtist;
				boolean showYear;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				if (album == null || album.length() <= 0)
				{
					showAlbum = false;
				}
				else
				{
					showAlbum = true;
				}

				if (artist == null || artist.length() <= 0)
				{
					showArtist = false;
				}
				else
				{
					showArtist = true;
				}

				if (year == null || year.length() <= 0)
				{
					showYear = false;
				}
				else
				{
					showYear = true;
				}

				// The parentheses appear only when at least one extra field is present, and the
				// separators appear only between the fields that are present.
				if (showAlbum || showArtist || showYear)
				{
					title += " (";
					if (showAlbum)
					{
						title += album;
						if (showArtist)
						{
							title += ", " + artist;
						}

						if (showYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (showArtist)
						{
							title += artist;
							if (showYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (showYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				// The URI is appended with a single space, after whatever text was built.
				if (track.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += track.uri;
				}
			}
			else
			{
				// An untitled track gets no album, artist or year part, only its URI.
				if (track.uri != null && track.uri.length() > 0)
				{
					title = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the pending request, then checks storage write permission. If it is missing, the
	 * method either shows a rationale dialog or asks the system directly, using the sound type as
	 * the request code so that onRequestPermissionsResult can finish the job. With permission
	 * already granted, it calls setRingtone at once with the matching RingtoneManager type and
	 * clears the pending values.
	 */
	private void requestSetSound(int pendingSoundType, int pendingTrackIndex)
	{
		boolean hasPermission = true;
		this.pendingSoundType = pendingSoundType;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			hasPermission = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Any button other than OK, including the falling-through
									// default, drops the pending request.
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										Audio174996.this.pendingSoundType = -1;
										Audio174996.this.pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field, not the parameter, as the request code;
										// by this time both hold the same value, stored above.
										ActivityCompat.requestPermissions(Audio174996.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Audio174996.this.pendingSoundType);
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								Audio174996.this.pendingSoundType = -1;
								Audio174996.this.pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio174996.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
			}
		}
		// When the permission is missing, the pending values stay set so that the dialog or the
		// permission result can use them.
		if (hasPermission)
		{
			switch (pendingSoundType)
			{
				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				case RINGTONE_PERMISSION_REQUEST_CODE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				default:
					break;
			}
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than the
	 * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.action.LOAD", null, this,
			Audio174996_PlaylistManager.class);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from the Shoutcast info callback, which may run off the main thread. It clears the
	 * task state immediately and does all dialog work in a runnable posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					// Both null and the shared empty instance (compared by reference) mean there
					// are no stream statistics, so the dialog shows only the item title and no
					// Shoutcast section.
					if (shoutcast == null || shoutcast == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// With a song title, the dialog title is the item title, a blank line,
						// then the song title, joined with the platform line separator.
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						final StringBuilder builder = new StringBuilder();
						// A non-zero online flag selects the online text. The listener, peak, max
						// and bitrate lines follow, one per line.
						if (shoutcast.online != 0)
						{
							builder.append(getString(R.string.metadata_status_online));
						}
						else
						{
							builder.append(getString(R.string.metadata_status_offline));
						}

						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
							shoutcast.uniqueListeners));

						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
						trackInfoShoutcast = builder.toString();
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG_ID);
					// The result is not used.
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL (and any other mode) restores the plain shuffle icon with the inactive tint;
	 * SHUFFLE only retints and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
	 * and stores the mode name in the preferences that getShuffleMode reads. A null or empty
	 * message shows no toast, which is how the options menu path stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist servicePlaylist;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		// The service playlist is reshuffled only when hasSameTracks says it does not already hold
		// the local playlist's tracks, for example when onServiceConnected made the two one object
		// that was just shuffled above.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;
				if (playlist != null && servicePlaylist.hasSameTracks(playlist))
				{
					shuffle = false;
				}
				if (shuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
				// commit writes synchronously, so an immediate getShuffleMode call already sees
				// the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Picks the drawable and tint for each repeat mode: OFF gets the plain icon with the inactive
	 * tint, ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain icon with
	 * the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				default:
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				// Of the two setColorFilter calls, the SRC_IN call with activeColor is applied
				// last.
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service first, then the local playlist, the icon and the stored preference, in
	 * that order; the message toast works as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the `which` argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String prompt,
		DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, onButtonClick)
			.setNegativeButton(android.R.string.cancel, onButtonClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Shows pause only when the service is playing and is playing this activity's playlist; in
	 * every other case play is shown. The views are looked up lazily and cached in the fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean activePlaylist = false;
		if (isPlaying)
		{
			if (isPlaylistActive())
			{
				activePlaylist = true;
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (activePlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (activePlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 *	Tells whether the cache service holds a downloaded file for the given URI.
	 */
	static boolean hasCachedFile(Audio174996 activity, String uri)
	{
		return activity.cacheService != null && uri != null && uri.length() > 0
			&& new File(activity.cacheService.getPath(uri)).exists();
	}

	/**
	 * True only for a non-null value that differs from lastHtml; null gives false. onPrepareDialog
	 * uses it to choose between fetching stream info and showing empty stream info.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml;
		if (html != null)
		{
			newHtml = !html.equals(lastHtml);
		}
		else
		{
			newHtml = false;
		}
		return newHtml;
	}

	/**
	 * Used when the app may not change system settings. Stores the pending request and offers to
	 * open the system write-settings screen for this package; on return, onActivityResult either
	 * continues with requestSetSound or clears the pending values.
	 */
	private void requestWriteSettings(int pendingSoundType, int pendingTrackIndex)
	{
		this.pendingSoundType = pendingSoundType;
		this.pendingTrackIndex = pendingTrackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							Audio174996.this.pendingSoundType = -1;
							Audio174996.this.pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data URI names this package, so the settings screen opens
							// directly on its entry.
							settingsIntent.setData(Uri.parse("package:com.fennorex.aghanimihjdi201"));
							startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					Audio174996.this.pendingSoundType = -1;
					Audio174996.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 *	Hands the playlist to the audio service, keeping the service's current track selected.
	 */
	private void updateCurrentPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// The index carrying step is skipped when the service playlist already matches the
				// local one. Otherwise the new playlist must be the same list as the service's, or
				// the method returns without handing it over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Keeps the service's current index when the item there is still the track
					// being played. For example, with index 3 holding the current track, 3 is
					// kept; otherwise the current track is looked up in the new playlist, first as
					// an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one outside the new playlist leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state, so the new playlist reports the same state
				// as the old one.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever the service is bound and the new playlist is non-null, unless the
			// early return above was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 *	Shows a short toast message.
	 */
	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 *	Sets the colors of the music controls.
	 */
	private void applyColorScheme(int textColor)
	{
		// -1 means no toolbar text color was supplied; the color then comes from the toolbar
		// theme, and if the theme attribute is missing (0), activeColor keeps its earlier value.
		if (textColor == -1)
		{
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				activeColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, resId));
			}
		}
		else
		{
			activeColor = textColor;
		}

		// The inactive tint starts equal to the active one and is replaced by the toolbar theme's
		// color, with the active color as the fallback passed to getColor.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}

		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to active when those modes are on.
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and a phone when the type is ringtone. It then hands the track, the playlist folder and the
	 * type to SetRingtoneService. Each failed check shows its own long toast. ringtoneType must be
	 * one of the three RingtoneManager types, because getSoundTypeName throws for anything else.
	 */
	private void setRingtone(int which, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		boolean error;
		// Only the MEDIA_MOUNTED state counts as usable; read-only or removed storage ends in the
		// no-storage toast.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			error = false;
		}
		else
		{
			error = true;
		}

		if (!error)
		{
			AudioItem track = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(which))
				{
					track = playlist.getItem(which);
				}

				if (track != null)
				{
					boolean liveStream;
					MediaSource source = track.source;
					if (source.isLiveStream())
					{
						liveStream = true;
					}
					else
					{
						liveStream = false;
					}

					if (liveStream)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Devices without telephony may still set notification and alarm sounds,
						// but not ringtones.
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Selects the track locally, then, if the adapter has an item at that position and the service
	 * exists, hands the playlist to the service and sends the play action with the index. Without
	 * a bound service, only the local selection changes.
	 */
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(which);
		}

		final AudioItem track;
		// The track is read from the adapter, not from the playlist, so an adapter without an item
		// at that position plays nothing.
		RecyclerView.Adapter listAdapter = trackList.getAdapter();
		if (listAdapter != null)
		{
			TrackListAdapter listViewAdapter = (TrackListAdapter) listAdapter;
			track = (AudioItem) listViewAdapter.getItem(which);
		}
		else
		{
			track = null;
		}

		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio174996.this,
					audioService.getClass());
				intent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", which);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar fetch the
				// now-playing text again, because it sets the title only when this view is null.
				titleView = null;
				// When the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected then refreshes the seek bar.
				if (!serviceConnected)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String sound;
		switch (ringtoneType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_RINGTONE:
				sound = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				sound = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				sound = getString(R.string.alarm_sound);
				break;
		}

		return sound;
	}

	/**
	 * Starts a fresh expansion of the playlist resources by the playlist manager service. The
	 * empty expander-built playlist, carrying the key, the current modes and the owner class, is
	 * placed in the manager's static slot before the intent is sent. The manager saves after
	 * expanding, and the spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
	 * calls hideProgress.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio174996_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The key is "Audio174996/playlist_" followed by ID_STRING, the same key that onCreate
		// uses for non-expandable playlists.
		expander.key = String.format("%s/playlist_%s", TAG, ID_STRING);
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio174996_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174996_track_files);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174996_track_titles);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio174996_track_descriptions);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174996_track_types);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showProgress();
	}

	/**
	 *	Runs when the audio service binds to us.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to LocalBinder, and the service instance is read from its service
			// holder.
			audioService = (AudioService) ((LocalBinder) service).service.get();
			serviceConnected = true;
			updateSeekBar();
			// A service that is already paused starts the time label blinking at once, matching
			// what a Paused broadcast would do.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// An idle service (no playlist, or an empty one) is given this activity's
					// playlist without starting playback. When the service already plays an equal
					// playlist, the activity adopts the service's instance, so shuffle, current
					// index and state are shared. A different playlist on the service is left
					// untouched.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
					}
					else
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								TrackListAdapter listViewAdapter = (TrackListAdapter) adapter;
								listViewAdapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Autoplay happens at most once; playTrack(0) runs with the service now bound.
					if (needsAutoplay)
					{
						playTrack(0);
						needsAutoplay = false;
					}
				}
			}
			// Icons are refreshed from the stored preferences, not from the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference, so later calls may
			// still reach that instance.
			serviceConnected = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once bound, the cache service is asked to load its saved state from the cache file.
			cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
			cacheServiceBound = true;
			cacheService.requestLoad(CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Drops any pending cache load, since it depended on the binding.
			pendingLoad = null;
		}
	};
	/**
	 *	Toggles the current time display on and off to indicate a paused track.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Each run of the blinker shows or hides the label according to the flag and then
				// inverts it, so two runs make one blink.
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});
	/**
	 *	Updates the seek bar progress once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msec = audioService.getPosition();
					// -1 means the position is not known; the label shows "0:00", but the raw -1
					// is passed to the seek bar.
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else
					{
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}

					// The updater posts itself again one second later only while the service is
					// playing, so a pause or stop ends the loop after one more tick.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets the now-playing line and records the text in statusText even when the view cannot be
	 * found.
	 */
	private void setTrackTitle(String text)
	{
		// Stored before the view lookup, so the text is saved even before the controls are
		// inflated.
		statusText = text;
		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	/**
	 * Creates the adapter on the first call and only swaps the playlist on later calls, then
	 * scrolls to the row saved by saveListState. With autoplay pending and the service bound, it
	 * plays track 0 when the service is stopped, or when it is paused on a different playlist.
	 */
	void refreshTrackList()
	{
		if (trackList != null)
		{
			TrackListAdapter trackAdapter;
			// The adapter receives this activity as context, as click listener and as context-menu
			// listener.
			if (trackList.getAdapter() == null)
			{
				trackAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174996);
				trackList.setAdapter(trackAdapter);
			}
			else
			{
				RecyclerView.Adapter listAdapter = trackList.getAdapter();
				if (listAdapter != null)
				{
					trackAdapter = (TrackListAdapter) listAdapter;
					trackAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences is the activity's private preference file, separate from the
			// PREFERENCES_NAME file that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsAutoplay && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean paused = audioService.isPaused();
				// A service paused on this same playlist is left paused, so reopening the screen
				// does not restart the track.
				if (stopped || (paused && !samePlaylist))
				{
					playTrack(0);
				}
				// Cleared only when playlist and service are both present; otherwise
				// onServiceConnected can still perform the autoplay.
				needsAutoplay = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode. Because getString returns OFF's name when nothing is stored,
	 * the playlist and service fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode currentMode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name.
			currentMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
		}
		if (currentMode == null)
		{
			if (playlist != null)
			{
				currentMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					currentMode = audioService.getRepeatMode();
				}
				else
				{
					currentMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return currentMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default;
	 * valueOf throws on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode currentMode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			currentMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (currentMode == null)
		{
			if (playlist != null)
			{
				currentMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					currentMode = audioService.getShuffleMode();
				}
				else
				{
					currentMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return currentMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is fully visible, and 0 is
	 * stored in that case. Player state and current track are written together with the scroll
	 * index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs this activity's playlist.
	 * Controls and broadcast handling act on the service only in that case.
	 */
	private boolean isPlaylistActive()
	{
		boolean active;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		{
			active = true;
		}
		else
		{
			active = false;
		}

		return active;
	}
	/**
	 * Registered in onStart for the set-sound outcome broadcasts; onReceive only compares the
	 * action names.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Before API level M, apps may write system settings without asking, so the write-settings
	 * step is skipped there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager is treated as a phone.
	 */
	private boolean hasPhone()
	{
		boolean phone = true;
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tel != null && tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = false;
		}
		return phone;
	}

	/**
	 *	Displays the indeterminate progress indicator in the refresh item of the action bar.
	 */
	private void showProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 *	Stops the paused-track blinking and shows the current time again.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *	Hides the indeterminate progress indicator in the action bar.
	 */
	void hideProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears the field. The bar is
	 * enabled only when the service plays this playlist; its maximum is the track duration, and a
	 * position of -1 shows 0. The once-a-second updater is started only while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when the title view is not cached,
					// which playTrack and onStop arrange by clearing it.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int msec = audioService.getPosition();
					// An unknown position (-1) or unknown duration (-1) is shown as "0:00".
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// postDelayed on the bar starts a progressUpdater loop that keeps itself going
					// while playback continues.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call, so only one is active at a time.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when the playlist is active;
						// progress set by the code is ignored.
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no service, or with another playlist playing, the bar stays visible but
				// cannot be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A load installs the loaded playlist and saves it
	 * back; a failed load starts an expansion; an expansion installs the result and hides the
	 * spinner. A save is ignored, and an error hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or holds the same one as this activity.
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						autoPlay = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is taken from the manager's static slot, not from the intent,
				// and is given the stored repeat and shuffle modes.
				Playlist loadedPlaylist = Audio174996_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters: the service gets the playlist first, with its current
					// index carried over, before the list is redrawn and the icons are refreshed.
					updateCurrentPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded playlist is written back through the manager, which
					// answers with PLAYLIST_SAVED, ignored below.
					savePlaylist();
					// autoPlay is only true when audioService was non-null above, so the
					// dereference does not hit null here.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					// Refreshes the seek bar and resumes blinking when the service is paused on
					// this playlist.
					updateSeekBar();
					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else
			{
				// Nothing usable was saved, or it was too old, so the resources are expanded
				// afresh.
				if ("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					expandPlaylist();
				}
				else
				{
					// Same installation as for a loaded playlist, but without saving, because the
					// expand intent already asked the manager to save.
					if ("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						boolean autoPlay = false;
						if (audioService != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
							{
								autoPlay = true;
							}
						}
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						// The spinner is hidden even when the manager's slot held no playlist.
						Playlist expandedPlaylist = Audio174996_PlaylistManager.getCurrentPlaylist();
						if (expandedPlaylist != null)
						{
							playlist = expandedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							updateCurrentPlaylist(playlist);
							refreshTrackList();
							updateShuffleIcon(getShuffleMode());
							updateRepeatIcon(getRepeatMode());
							if (autoPlay)
							{
								audioService.setPlaylist(playlist);
								audioService.trackIndex = 0;
							}
						}
						hideProgress();
					}
					else
					{
						// PLAYLIST_SAVED needs no action.
						if (!"com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
							if ("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.ERROR".equals(action))
							{
								String statusName = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS");
								if (statusName != null)
								{
									// valueOf throws IllegalArgumentException if the status text
									// is not a PlaylistStatus constant name.
									PlaylistStatus status = PlaylistStatus.valueOf(statusName);
									switch (status)
									{
										default:
											break;

										case ERROR_EXPANDING:
											hideProgress();
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Mirrors AudioService broadcasts onto the controls. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so a second audio screen does not show another
	 * list's progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistActive())
			{
				if ("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");
					// valueOf throws if the STATE extra is missing or unknown.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Paused shows the play button and starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						// Playing refreshes the seek bar, which also restarts the one-second
						// updater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Preparing shows the new title and resets progress before the track
						// starts.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						// On stop the title is blanked, unless it already reads the "no track"
						// text, which is kept.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					// Redraws every row after any state change so that per-track state indicators
					// follow playback.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// The position extra defaults to 0 when absent.
					if ("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED".equals(action))
					{
						if (seekBar != null)
						{
							int seekPosition = intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION", 0);
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.format(seekPosition));
						}
					}
					else
					{
						if ("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
						{
							String title = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT");
							// Empty or missing text shows the "no track" string.
							if (title == null || title.length() == 0)
							{
								title = getString(R.string.no_track);
							}
							else
							{
								if (audioService != null)
								{
									// While stopped, a non-empty title is blanked unless "no
									// track" is already shown, matching the Stopped handling
									// above.
									if (audioService.getState() == AudioService.PlaybackState.Stopped)
									{
										if (statusText != null && !statusText.equals(getString(R.string.no_track)))
										{
											title = "";
										}
									}
								}
							}
							setTrackTitle(title);
						}
						else
						{
							// TRACK_CHANGED is ignored; an ERROR broadcast shows its message in
							// the title line when one is given.
							if (!"com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED".equals(action))
							{
								if ("com.fennorex.aghanimihjdi201.broadcast.ERROR".equals(action))
								{
									String errorText = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");
									if (errorText != null)
									{
										setTrackTitle(errorText);
									}
								}
							}
						}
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
	 * Adapter tap callback; negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row position; onContextItemSelected decodes both. An invalid
	 * position adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; a null item gets the
				// generic menu title instead.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in setRingtone.
			if (ringtoneMenuEnabled && hasPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Back from the system write-settings screen. If writing is now allowed and a request is
	 * pending, it continues to the storage-permission step; otherwise the request is dropped.
	 * Other request codes only reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					requestSetSound(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the control bar. Play and pause go to the service; previous and next go to the
	 * service only when it plays this playlist, and otherwise just move the local cursor. Shuffle
	 * toggles, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio174996.this,
						audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist; the player type
					// extra is 0, as in onStart.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio174996.this,
							audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (id == R.id.stop)
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(), null, Audio174996.this,
								audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (id == R.id.prev)
						{
							if (isPlaylistActive())
							{
								Intent intent = new Intent(audioService.getPreviousAction(), null,
									Audio174996.this, audioService.getClass());
								startService(intent);
							}
							else
							{
								// When the service plays something else, previous only changes the
								// highlighted row and does not start playback.
								if (playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter listAdapter = trackList.getAdapter();
									if (listAdapter != null)
									{
										listAdapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.next)
							{
								if (isPlaylistActive())
								{
									Intent intent = new Intent(audioService.getNextAction(), null,
										Audio174996.this, audioService.getClass());
									startService(intent);
								}
								else
								{
									if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter listAdapter = trackList.getAdapter();
										if (listAdapter != null)
										{
											listAdapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								// Shuffle flips between SEQUENTIAL and SHUFFLE, with a toast
								// naming the new state.
								if (id == R.id.indicator_shuffle)
								{
									Playlist.ShuffleMode mode = getShuffleMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									if (id == R.id.indicator_repeat)
									{
										Playlist.RepeatMode mode = getRepeatMode();
										// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
										// back to OFF.
										switch (mode)
										{
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;

											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;

											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;

											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, using the item id as the row position; a
	 * position of -1 or an unknown group goes to super. Sound choices first pass the
	 * write-settings step and then the storage step. Download groups fall back to intents when the
	 * cache service is not bound, and pause, stop and restart act only on the row the service is
	 * playing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean success = true;
		int position = item.getItemId();
		if (position != -1)
		{
			AudioItem track;
			String text;
			Intent intent;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				default:
					success = super.onContextItemSelected(item);
					break;

				case 1:
					if (ringtoneMenuEnabled)
					{
						// When system settings may not be written yet, the user is sent to the
						// settings screen first, and onActivityResult resumes the request.
						if (canWriteSettings())
						{
							requestSetSound(RINGTONE_PERMISSION_REQUEST_CODE, position);
						}
						else
						{
							requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, position);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSound(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
						}
						else
						{
							requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSound(ALARM_PERMISSION_REQUEST_CODE, position);
						}
						else
						{
							requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, position);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							track = playlist.getItem(position);
							if (track != null)
							{
								text = buildTrackTitle(track);
								// Falls back to the default app text if the built title is empty.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case 6:
					if (playlist != null)
					{
						track = playlist.getItem(position);
						if (track != null)
						{
							track.source.isLiveStream();
							pendingItem = track;
							showDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
					break;

				// Group 11 downloads with autoplay and group 12 without; live streams are skipped
				// by the break, and only downloadable items are queued.
				case 11:
					if (playlist != null)
					{
						track = playlist.getItem(position);
						if (track != null && track.isDownloadable())
						{
							MediaSource source = track.source;
							if (source.isLiveStream())
							{
								break;
							}

							// Without a bound cache service, the request goes through a DOWNLOAD
							// intent carrying the same URI and autoplay flag.
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true);
							}
							else
							{
								Intent serviceIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						track = playlist.getItem(position);
						if (track != null && track.isDownloadable())
						{
							MediaSource source = track.source;
							if (source.isLiveStream())
							{
								break;
							}

							if (cacheService != null)
							{
								cacheService.download(track.uri, false, false);
							}
							else
							{
								Intent serviceIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", track.uri);
								serviceIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;

				// Cancels a download only through a bound cache service; there is no intent
				// fallback.
				case 13:
					if (playlist != null)
					{
						if (cacheService != null)
						{
							track = playlist.getItem(position);
							if (track != null)
							{
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					break;

				// Groups 14 and 15 both start playback of the chosen row.
				case 14:
					playTrack(position);
					break;

				case 15:
					playTrack(position);
					break;

				// Pause and stop are sent only when the row is the service's current track in this
				// same playlist; other rows are left alone.
				case 16:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean active;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								active = true;
							}
							else
							{
								active = false;
							}

							if (active)
							{
								audioService.trackIndex = 0;
								audioService.setAutoStart(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									Audio174996.this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;

				case 17:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean active;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								active = true;
							}
							else
							{
								active = false;
							}
							if (active)
							{
								audioService.trackIndex = 0;
								audioService.setAutoStart(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null,
									Audio174996.this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;

				// Restarts the row: when it is playing, the service seeks to 0 and the cached
				// progress is reset; otherwise only the cached progress is reset. The list is
				// redrawn when either happened.
				case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean active;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								active = true;
							}
							else
							{
								active = false;
							}

							if (active)
							{
								audioService.trackIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(position), 0);
								}
								active = true;
							}
							else
							{
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(position), 0);
									active = true;
								}
								else
								{
									active = false;
								}
							}

							if (active)
							{
								RecyclerView.Adapter listAdapter = trackList.getAdapter();
								if (listAdapter != null)
								{
									listAdapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				// Deletes the cached copy, either directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null)
					{
						track = playlist.getItem(position);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(track.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
			}
		}
		else
		{
			success = super.onContextItemSelected(item);
		}
		return success;
	}
	/**
	 * Builds the controls and the list, restores saved dialog and progress state, then obtains the
	 * playlist. An expandable playlist is requested from the manager unless the manager is already
	 * loading or expanding; any other playlist is built at once from the resource arrays. Finally
	 * it sets the volume stream, loads the content ad and applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean showTrackInfo = false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio174996_activity_title);
		// The control bar is inflated from a ViewStub; NO_ID keeps the inflated root's own id, so
		// R.id.music_controls finds it later in onToolbarSwatchReady.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// trackList must exist in audio_main, because it is used without a null check here and in
		// later methods.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (defaultTextResId == -1)
		{
			defaultTextResId = AppStrings.getDefaultTextResId(this);
		}
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			// A saved pending item means the info fetch was interrupted, so a fresh playlist load
			// is forced below.
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared on each creation, so autoplay only happens when something later sets it again.
		needsAutoplay = false;
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist.
		if (!Audio174996_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174996_track_types, R.array.Audio174996_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAgeMillisecs;
				// 0 is passed as the maximum age when a track info dialog is shown or pending, and
				// one day otherwise.
				if (showingTrackInfo || showTrackInfo)
				{
					maxAgeMillisecs = 0;
				}
				else
				{
					maxAgeMillisecs = EXPANDABLE_EXPIRATION_MILLISECS;
				}
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// under the same key as expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = String.format("%s/playlist_%s", TAG, ID_STRING);
				expander = expander.withResources(this, R.array.Audio174996_track_files, R.array.Audio174996_track_titles,
					R.array.Audio174996_track_descriptions, R.array.Audio174996_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start, the expandable flag and refresh item are computed even though the
			// manager is busy; after recreation, they come from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio174996_track_types, R.array.Audio174996_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio174996_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
		// The display rotation is recorded when a default display is available.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies the real text
		// color.
		applyColorScheme(-1);
	}

	/**
	 * Creates the two managed dialogs once; their contents are filled in onPrepareDialog each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case SHOW_TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Clearing the flag stops the dialog from being shown again after
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// Indeterminate spinner shown while the info task runs.
			case GET_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						// Cancels the task and removes the dialog, so the next showDialog builds a
						// new one and onPrepareDialog starts a new fetch.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
	 * Inflates the options menu. Share becomes an always-visible action with its own icon, and
	 * refresh is kept only for expandable playlists, in which case a spinner request made before
	 * the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean success = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With share in the action bar disabled, the item is removed entirely.
		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is set only in this branch; showProgress and hideProgress do nothing to the
		// menu while it is null.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		success = super.onCreateOptionsMenu(inflater, menu, success);
		return success;
	}

	/**
	 * Cancels any info fetch, drops the pending item and the service reference, and stops the
	 * blinker so no callbacks run after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
	}
	/**
	 * Handles the options menu; stop and refresh report success, and the mode entries change the
	 * stored shuffle or repeat mode. Repeat entries apply only when a playlist exists. Anything
	 * not marked as handled is passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;
		int id = item.getItemId();
		if (id == R.id.share)
		{
			String text = "";
			// With a track on the service, the share text is the now-playing text (unless it is
			// the "no track" string) plus a shareable URI. Otherwise it is built from the local
			// current track, and the default app text is the last resort.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += track.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();
					text = buildTrackTitle(track);
				}
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			success = true;
		}
		else
		{
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio174996.this,
						audioService.getClass());
					startService(intent);
				}
				success = true;
			}
			else
			{
				// Saves the scroll position before re-expanding, so refreshTrackList can restore
				// it when the expanded playlist arrives.
				if (id == R.id.refresh)
				{
					saveListState();
					expandPlaylist();
					success = true;
				}
				else
				{
					if (id == R.id.shuffle_mode_on)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					}
					else
					{
						if (id == R.id.shuffle_mode_off)
						{
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
						}
						else
						{
							if (id == R.id.repeat_mode_off)
							{
								if (playlist != null)
								{
									setRepeatMode(Playlist.RepeatMode.OFF, null);
									success = true;
								}
							}
							else
							{
								if (id == R.id.repeat_mode_single)
								{
									if (playlist != null)
									{
										setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
										success = true;
									}
								}
								else
								{
									if (id == R.id.repeat_mode_all)
									{
										if (playlist != null)
										{
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
											success = true;
										}
									}
									else
									{
										// Only a toast is shown; the list is not scrolled.
										if (id == R.id.goto_current_track)
										{
											Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
											success = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return success || super.onOptionsItemSelected(item);
	}

	/**
	 *	Saves the list position when the activity is paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog call. The info dialog gets its fields filled, with each section's
	 * heading, divider and text hidden when its value is empty. The progress dialog starts the
	 * fetch for pendingItem: Shoutcast info for live streams, otherwise tag metadata from an asset
	 * or from a remote URI.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo == true)
			{
				if (trackInfoView != null)
				{
					boolean visible;
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows the "no title" string rather than a blank.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						visible = true;
					}
					else
					{
						visible = false;
					}

					if (visible)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						visible = true;
					}
					else
					{
						visible = false;
					}

					if (visible)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						visible = true;
					}
					else
					{
						visible = false;
					}

					if (visible)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						visible = true;
					}
					else
					{
						visible = false;
					}

					if (visible)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						visible = true;
					}
					else
					{
						visible = false;
					}

					if (visible)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is applied in a posted runnable, after the text has been
							// laid out, so a restored offset such as 240 pixels can actually be
							// reached.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else
		{
			// Each outcome ends by removing the progress dialog: success replaces it with the info
			// dialog, and failure shows a toast.
			if (id == GET_TRACK_INFO_DIALOG_ID)
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					MediaSource source = item.source;
					// Live streams query Shoutcast only when isNewHtml reports a new URI;
					// otherwise they go straight to the info dialog with empty stream data.
					if (source.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							ShoutcastInfoTask.PlaylistCallback callback = new ShoutcastInfoTask.PlaylistCallback()
							{
								public final void onShoutcastInfo(ShoutcastInfo shoutcast)
								{
									showTrackInfo(item, shoutcast);
								}
								public final void onShoutcastError(final String url, int code)
								{
									infoTask = null;
									pendingItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											public void run()
											{
												removeDialog(GET_TRACK_INFO_DIALOG_ID);
												Toast.makeText(Audio174996.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							// The task is stored before it starts, so the dialog's cancel listener
							// and onDestroy can cancel it.
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						// Both branches clear the fetch state first and then post dialog changes
						// to the handler, because the listener may be called off the main thread.
						MetadataListener listener = new MetadataListener()
						{
							public final void onMetadata(TrackMetadata info)
							{
								// Without tags the progress dialog only closes.
								if (info != null)
								{
								trackInfoTitle = info.getTitle();
								trackInfoAlbum = info.album;
								trackInfoArtist = info.artist;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								pendingItem = null;
								infoTask = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
											showingTrackInfo = true;
											showDialog(SHOW_TRACK_INFO_DIALOG_ID);
										}
									});
								}
								}
								else
								{
								pendingItem = null;
								infoTask = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
										}
									});
								}
								}
							}
						};
						// Assets are opened from the playlist folder, or from the default asset
						// folder when there is no playlist; the folder prefix is added only when
						// it is non-empty.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String assetName = item.uri;
								String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								// openFd throws IOException for a missing asset; the catch removes
								// the dialog and shows the URI in a toast.
								AssetFileDescriptor assetFD = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[] {assetFD});
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(GET_TRACK_INFO_DIALOG_ID);
											Toast.makeText(Audio174996.this,
												getString(R.string.URI_opening_problem, item.uri),
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Any non-asset item is fetched by URI in the background.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// Without a pending item, the dialog is removed and a "no playlist" toast is
					// shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
								Toast.makeText(Audio174996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
	}
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menus show
	 * the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu submenu;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}
				MenuItem setItem = submenu.findItem(id);
				if (setItem != null)
				{
					setItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem setItem = submenu.findItem(id);
				if (setItem != null)
				{
					setItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type stored by requestSetSound. If permission is granted,
	 * setRingtone runs with the stored track index. The pending values are cleared afterwards in
	 * every case, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		switch (requestCode)
		{
			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 *	Our activity restarted.
	 */
	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed. An EXPANDED manager status triggers a new
		// expansion, a SAVED one triggers a load with a day's maximum age, and any other status
		// does nothing.
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio174996_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(EXPANDABLE_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being carried over a configuration change; onPause sets it back
	 * to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, progress and title state that onCreate reads back. The dialog's scroll
	 * offset is captured only while the info dialog is showing, and the pending item only while a
	 * fetch is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_BAR_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE and a START action; serviceBinding prevents a second bind
		// until onServiceConnected or onStop.
		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.fennorex.aghanimihjdi201.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and unregistered in onStop, so broadcasts
		// reach the activity only while it is visible.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");
			filter.addAction("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED");
			filter.addAction("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED");
			filter.addAction("com.fennorex.aghanimihjdi201.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
			}
		}
		// Shows the current progress at once if the service is already bound and playing this
		// playlist.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds the service and unregisters the receivers. It also clears the
	 * cached title view and seek bar so that the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio174996_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// Cancelling stops the loop at its next item and makes onPostExecute skip the redraw.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these forces fresh lookups, and titleView being null makes updateSeekBar reload
		// the now-playing text.
		titleView = null;
		seekBar = null;
		// Also clears progressPending, so a spinner request does not carry over to the next menu.
		hideProgress();
	}

	/**
	 * Receives the toolbar palette. -1 for the color keeps the control bar background unchanged,
	 * and the title text color, -1 included, goes to applyColorScheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorScheme(titleTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Puts the playlist in the manager's static slot before starting the SAVE intent, because the
	 * manager reads the list from there and not from the intent; the PLAYLIST_SAVED reply is
	 * ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager.action.SAVE", null, this,
			Audio174996_PlaylistManager.class);
		intent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio174996_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 *	Brings the cache states of the playlist's items in line with the player and the cached files.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Audio174996 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache entry changes, so onPostExecute redraws the list only
			// when needed.
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The downloaded flag is kept only while caching is enabled and the cached file
				// exists. Queued items start downloading when queue downloads are enabled.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean queueDownloadsEnabled = CacheSettings.isQueueDownloadsEnabled();
				// With a bound audio service, the loop also reconciles play states; without one,
				// it only checks the downloaded flags.
				if (activity.audioService != null)
				{
					// synced means the service is playing this playlist; only then can a row be
					// the playing item.
					boolean synced = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (synced)
					{
						playingItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// Stands in for the playing item when the service plays another list; rows
						// are matched against it with isSameTrack.
						playingItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						// Checked before every row, so cancellation in onStop stops the loop
						// between rows.
						if (isCancelled())
						{
							break;
						}
						AudioItem current = activity.playlist.getItem(i);
						if (current != null)
						{
							String uri = current.uri;
							boolean isPlayingItem = current.isSameTrack(playingItem);
							if (activity.cacheService.containsItem(uri))
							{
								boolean keepDownloaded;
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded flag survives only when caching is enabled and
									// the file exists at the cache service's path for that URI.
									keepDownloaded = cachingEnabled && hasCachedFile(activity, uri);
									if (!keepDownloaded)
									{
										activity.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading without autoplay when queue
								// downloads are enabled, except live streams and items that are
								// not downloadable.
								if (queueDownloadsEnabled && status == CacheItem.CacheStatus.QUEUED)
								{
									if (current.isDownloadable())
									{
										MediaSource source = current.source;
										if (!source.isLiveStream())
										{
											activity.cacheService.download(current.uri, false, false);
										}
									}
								}
								else
								{
									// A PLAYING or STREAMING mark on a row that is not currently
									// playing is reset to STOPPED.
									if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING))
									{
										if (!synced || !isPlayingItem)
										{
											activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
											modified = true;
										}
									}
								}
							}
							// The playing row is marked STREAMING or PLAYING according to the
							// service; a paused service marks it PAUSED, and a stopped one leaves
							// it unchanged.
							if (synced && isPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										modified = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										modified = true;
									}
								}
								else
								{
									if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
										modified = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the downloaded flags are checked, using the
					// same rule as above.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem current = activity.playlist.getItem(i);
						if (current != null)
						{
							String uri = current.uri;
							if (activity.cacheService.containsItem(uri))
							{
								boolean keepDownloaded;
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									keepDownloaded = cachingEnabled && hasCachedFile(activity, uri);
									if (!keepDownloaded)
									{
										activity.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			// The result is wrapped as a Boolean because the raw AsyncTask passes an Object to
			// onPostExecute.
			return new Boolean(modified);
		}

		/**
		 * Redraws the list only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed && activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
