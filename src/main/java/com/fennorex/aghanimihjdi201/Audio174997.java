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
import com.fennorex.aghanimihjdi201.Playlist.AdvanceReason;
import com.fennorex.aghanimihjdi201.Playlist.RepeatMode;
import com.fennorex.aghanimihjdi201.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the track click and context-menu
 * listener of TrackListAdapter, so every user action on the list or the bar comes back into this
 * class.
 */
public class Audio174997 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
   
	// Data
	int defaultTextResId = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so a recreated screen
	 * shows the same title, and the receiver compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;

	/**
	 * The playlist this screen shows. It can be replaced by the service's own instance on connect,
	 * or by the manager's copy when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Nearly every command path checks it for
	 * null and does nothing while the service is not connected.
	 */
	private AudioService audioService;
	/**
	 * True when the track resources must be expanded through the playlist manager. In that case
	 * the playlist comes from the JSON file, onStop saves it, and onRestart may reload or
	 * re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved
	 * across recreation together with playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True only between onServiceConnected and either a disconnect or onStop. playTrack binds
	 * again when it is false.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * Marks that bindService has been called and no connection has arrived yet. It keeps onStart
	 * from binding twice and lets onStop unbind even before onServiceConnected has run.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means no pending sound request. pendingRequestCode holds the menu group (1 to 3) and
	 * pendingPosition the track position.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// For periodic caching
    private AudioCacheService cacheService;
	private CacheLoader cacheProxy;
	/**
	 * Periodic cache-status pass; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;

	// Context menu and share options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// For showing Toasts
	private Toast toast = null;

	// For theme colors
	private int toolbarSwatchColor;
	private int activeIconColor = 0xdfffffff;
	private int toolbarIconColor = 0xdfffffff;
	
	// Views
	protected RecyclerView recyclerView;
	/**
	 * Used both to read the first fully visible row in savePlaylistState and to scroll back to it
	 * in refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;  // for RecyclerView
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. It stays null when the refresh action
	 * is removed, and then the progress calls only adjust progressPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * updatePlayPauseButtons shows exactly one of playButton and pauseButton at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * onStop sets this to null; updateSeekBar and the Stopped branch of the receiver look it up
	 * again before use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached title view. While it is null, the next setTrackTitle looks the view up again and
	 * updateSeekBar asks the service for the now-playing text.
	 */
	private TextView titleView;

    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills its rows and onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
	
	// For Track Info
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog. It is saved while the dialog shows and applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill dialog 2. A null or empty value hides that field's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Track whose details dialog 3 is fetching. It is saved as a parcelable, so a recreated screen
     * knows a fetch was under way and skips the fresh playlist load.
     */
    AudioItem pendingTrack;
	/**
	 * Running info task. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoLoader currentTask;
	/**
	 * URL of a live stream whose server reported no status page. isNewHtml refuses it, so the
	 * Shoutcast lookup is not repeated. It is volatile because the Shoutcast error callback writes
	 * it.
	 */
	volatile String lastBadHtml;
	
	private static boolean initialized = true;
	/**
	 * One checker shared by every instance. isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Blinks the current time indicator
	private boolean blinkOn = false;
    /**
     * Run under blinker's start and stop. Each run flips currentTimeView between visible and
     * hidden. The receiver forces the view visible wherever it stops the blinker, so the time is
     * never left hidden mid-blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// blinkOn is the state for the next run: true shows the view, false hides it, and
				// then it flips.
				if (blinkOn == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Handler for posting work to the UI thread
	final private Handler handler = new Handler();

	// Display rotation
	private int rotation = -1;
	
    /**
     * Builds the control bar and the list, restores saved fields, and then either starts the
     * asynchronous playlist load or builds the playlist at once. The service binding itself waits
     * until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Set toolbar title
		setToolbarTitle(R.string.Audio174997_activity_title);
		
		// The controls layout goes into a ViewStub. If the stub is missing, the buttons found
		// below are simply null and each listener call is skipped.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the controls' own layout.
			stub.setInflatedId(View.NO_ID);
	        View v = stub.inflate();
	        // When inflation yields no view, the stub is hidden so it takes no space.
	        if (v == null) {
	        	stub.setVisibility(View.GONE);
	        }
		}
		
		// The null checks let this reuse buttons already cached in the fields; otherwise they are
		// looked up in the inflated controls.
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

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerView has no null check here, so the content layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);  // all rows are the same height
    	layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the default text resource has not been resolved yet; it is resolved once per
		// instance.
		if (defaultTextResId == -1) {
			defaultTextResId = AppStrings.getDefaultTextResId(this);
		}

		// Restore data
		boolean gettingTrackInfo = false;
        // Restores the fields written in onSaveInstanceState; the keys must match that method's
        // exactly.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null saved track means a details fetch was in progress. gettingTrackInfo then
			// makes the load below skip freshness.
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the restored title straight away, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A new instance never starts with a pending auto-play.
		needsRefresh = false;
		
		// Create the playlist and add to adapter,
		// unless the playlist manager is already loading it
		if (Audio174997_PlaylistManager.isLoading(this) == false) {
			// Expandable playlists go through the manager: loadPlaylist asks it to read the JSON
			// file, and a PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174997_track_types, R.array.Audio174997_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				// A fresh load passes a maximum age of one day; while the track-info dialog is
				// showing or loading, 0 is passed instead.
				boolean freshen = showingTrackInfo ? false : gettingTrackInfo ? false : true;
				if (freshen == true) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
				else {
					loadPlaylist(0);
				}
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored shuffle and repeat modes, and is shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio174997/playlist_649823_550641_174997";
				Playlist.PlaylistExpander resourceBuilder = playlistExpander.withResources(this, R.array.Audio174997_track_files, R.array.Audio174997_track_titles, R.array.Audio174997_track_descriptions, R.array.Audio174997_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// Records which activity owns the playlist, using this class's runtime name.
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {  // Playlist is loading
			// With a saved state the flags were restored above. Only on a fresh start are they
			// computed again from the resources, and both flags get the same value.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio174997_track_types, R.array.Audio174997_track_files);
			}
			// Check state of Playlist Manager
        	boolean isExpanding = Audio174997_PlaylistManager.isExpanding(this);
        	// If the manager is still expanding, the spinner is shown, or progressPending is set
        	// to be replayed once the menu exists.
        	if (isExpanding == true) {
        		showProgressIndicator();
        	}
		}
		
		// Set the stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads the content ad into contentAdLayout.
        AdLoader.loadContentAd(this, adLayout);

        // Get orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation is read only when a display is
		// present, and otherwise stays -1.
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Initialize theme-appropriate icon colors
		applyThemeColors(-1);

    }
    
	/**
	 * Called when the user clicks on a track.
	 */
	@Override
	public void onTrackSelected(final int position) {

		// Negative positions come from no row and are ignored; anything else is played through
		// playTrack.
		if (position >= 0) {
			playTrack(position);
		}
	}
	
    /**
     * Called when requesting a context menu for an item.
     */
    @Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each menu item's id is the track position and its group names the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected gets both back from
		// the MenuItem.
		if ((playlist == null) || (playlist.isValidIndex(position) == false)) {
			// No context menu without a playlist or for an invalid position
			return;
		}
		// For a null item the menu falls back to the generic header and offers no info entry.
		AudioItem item = playlist.getItem(position);
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    	}
    	else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
		// The ringtone entry appears only on devices with a cellular radio; hasCellularRadio
		// counts the radio as present when no TelephonyManager is available.
		if ((ringtoneEnabled == true) && (hasCellularRadio() == true)) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
        if (notificationEnabled == true) {
	        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled == true) {
	        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled == true) {
	        menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// The parent activity class names come from the activity_000_classes string array.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Called when the user clicks a view.
     */
	@Override
	public void onClick(View v) {
		// Dispatches on the view id. Every service command is an explicit intent aimed at the
		// running service's own class with one of its action strings.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play first hands this playlist to the service, even if the service was playing
				// another one, and then starts the current track.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					// NOTE: Explicit intent to communicate with service
					Intent notifyIntent = new Intent(audioService.getPlayAction(), null, Audio174997.this, audioService.getClass());
					// The index sent is the playlist's current index, or 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					notifyIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", trackIndex);
					notifyIntent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
					startService(notifyIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// NOTE: Explicit intent to communicate with service
					Intent notifyIntent = new Intent(audioService.getPauseAction(), null, Audio174997.this, audioService.getClass());
					startService(notifyIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// NOTE: Explicit intent to communicate with service
					Intent notifyIntent = new Intent(audioService.getStopAction(), null, Audio174997.this, audioService.getClass());
					startService(notifyIntent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist it moves to the previous track itself.
				// Otherwise only the local cursor moves and the list is redrawn to show it.
				if (isPlayingCurrentPlaylist() == true) {
					// NOTE: Explicit intent to communicate with service
					Intent notifyIntent = new Intent(audioService.getPreviousAction(), null, Audio174997.this, audioService.getClass());
					startService(notifyIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) /* list may not exist */ {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: the service advances when it owns this playlist,
				// otherwise the local playlist advances with AdvanceReason.MANUAL.
				if (isPlayingCurrentPlaylist() == true) {
					// NOTE: Explicit intent to communicate with service
					Intent notifyIntent = new Intent(audioService.getNextAction(), null, Audio174997.this, audioService.getClass());
					startService(notifyIntent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) /* list may not exist */ {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Two-state toggle. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, each with a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
				// example, two taps from OFF leave ALL_TRACKS.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Performs the action of the selected context menu item.
	 */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackContextMenu; -1 means the
		// item has no position, so it goes to the superclass.
		final int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 first need the write-settings permission (Android 6+). Without it,
				// the request is parked and the system settings screen is opened; with it, the
				// flow moves on to the storage permission check.
				case 1: {
					if (ringtoneEnabled == true) {
			            if (canWriteSettings() == true) {
			            	setRingtoneWithPermission(1, position);
			            }
			            else {
			            	requestWriteSettingsPermission(1, position);
			            }
					}
					break;
				}
				case 2: {
					if (notificationEnabled == true) {
			        	if (canWriteSettings() == true) {
				        	setRingtoneWithPermission(2, position);
			        	}
			        	else {
			        		requestWriteSettingsPermission(2, position);
			        	}
					}
					break;
				}
				case 3: {
					if (alarmEnabled == true) {
			        	if (canWriteSettings() == true) {
				        	setRingtoneWithPermission(3, position);
			        	}
			        	else {
			        		requestWriteSettingsPermission(3, position);
			        	}
					}
					break;
				}
				// Share sends plain text built by trackDisplayName, or the default listening text
				// when the name is empty. A missing item or playlist gives an error toast and
				// starts no activity.
				case 4: {
					if (shareEnabled == true) {
				        Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String name = trackDisplayName(audioItem);
								if (name.length() == 0) {
									name = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));
								}
				                shareIntent = new Intent(Intent.ACTION_SEND);
				                shareIntent.setType("text/plain");
				                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
                // Only stores the track and shows dialog 3. onPrepareDialog(3) then starts the
                // matching info task.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrack = audioItem;
                            // Show a dialog indicating we are getting info
                            showDialog(3);
                        }
                    }
                    break;
                }
				// Groups 11 and 12 download a non-live, downloadable track, with auto-play on and
				// off respectively. With the cache service bound it is called directly; otherwise
				// a DOWNLOAD intent carrying the same uri and flag starts AudioCacheService.
				case 11: {
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.source.isLiveStream() == false)) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent queueIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", true);
								startService(queueIntent);
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.source.isLiveStream() == false)) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent queueIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.fennorex.aghanimihjdi201.extra.AUTOPLAY", false);
								startService(queueIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it the selection does nothing.
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
				    	AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both simply play the track.
				case 14: {
					playTrack(position);
					break;
				}
				case 15: {
					playTrack(position);
					break;
				}
				// Pause applies only when the service plays this playlist and the position is its
				// current track. Auto-start is switched off before the pause intent goes out.
				case 16: {
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Same conditions as pause, but sends the stop action.
				case 17: {
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// Resets a track's progress. For the service's current track it also seeks to 0;
				// for other tracks only the cached progress is reset. The list is redrawn only if
				// something changed.
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean needRedraw;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Resetting the loaded track
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							needRedraw = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							needRedraw = true;
						}
						else {
							needRedraw = false;
						}
						if (needRedraw == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) /* list may not exist */ {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy, directly through the bound cache service or with a
				// DELETE intent to AudioCacheService.
				case 19: {
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent queueIntent = new Intent("com.fennorex.aghanimihjdi201.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.fennorex.aghanimihjdi201.extra.FROM_URI", audioItem.uri);
								startService(queueIntent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass; every handled group returns true below.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
    }

	/**
	 * Writes the fields that onCreate restores, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	if (pendingTrack != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if ((showingTrackInfo == true) && (trackInfoView != null)) { 
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    
	/**
	 * Reads the player preference, binds the player service and registers the three receivers. The
	 * matching teardown is in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // Get player preference
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to audio service, so we can get status.
        if (serviceBound == false) {
        	// bindRequested stops a second bindService call while the first connection is still
        	// pending.
        	if (bindRequested == false) {
        		bindRequested = true;
				// NOTE: Explicit intent to communicate with service
        		Intent bindIntent = new Intent("com.fennorex.aghanimihjdi201.audio.action.START", null, this, AudioService.class);
        		bindIntent.putExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
    			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
    			// playerConnection.
    			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        	}
        }

        // Register with the audio service, for broadcasts, only once
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// sets the field to null, so each start/stop cycle registers it exactly once.
			IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED");
	        filter.addAction("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED");
	        filter.addAction("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED");
	        filter.addAction("com.fennorex.aghanimihjdi201.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
			}
		}

		// Register to receive SetRingtoneService broadcasts
		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
			}
		}

		// Register to receive PlaylistManager broadcasts
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
			}
		}

		// Brings the seek bar, times and buttons up to date in case the service is already bound.
		updateSeekBar();
		
	}

	/**
	 * Saves the list position, the playback state and the current track each time the screen goes
	 * to the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the last visible item position.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	/**
	 * Writes to this activity's private preferences: listIndex is read again by
	 * refreshPlaylistView, and playerState and currentTrack are written only when there is a
	 * playlist.
	 */
	private void savePlaylistState() {
		
		// Save the last visible item position.
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list or no fully visible row, is stored as 0 so
			// the later scroll is valid.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Save player state
						editor.putString("playerState", playlist.playbackState.name());
						// Save position
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist, stops background work, unbinds and unregisters, then drops
	 * view references so they are looked up again next time.
	 */
	@Override 
	protected void onStop() {
		super.onStop();
		
		// Skips the save while the manager is already saving, so no second save request is queued.
		if ((playlistExpandable == true) && (Audio174997_PlaylistManager.isSaving(this) == false)) {
			// Save updated playlist to disk
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds whether the connection completed or is still pending, and resets both flags so
		// onStart binds again.
		if (serviceBound == true || bindRequested == true) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Setting titleView to null also makes the next updateSeekBar ask the service for the
		// title again.
		titleView = null;
		seekBar = null;
		hideProgressIndicator();
	}
	
	/**
	 * Cancels any running info fetch so its callback does not post to a destroyed screen, and
	 * stops the blink runs.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
    	pendingTrack = null;
    	audioService = null;
		blinker.stop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    /**
     * Inflates the options menu and then trims it: share is removed or pinned as an action, and
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		if (showShareAction == true) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// With the refresh item now known, a progress request that came earlier (progressPending)
		// is shown on it.
		if (needRefreshAction == true) {
	        // Save optional Refresh item so can show/hide it
			refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending == true) {
	        	showProgressIndicator();
	        }
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Menu commands. Items that leave handled false also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		boolean handled = false;
		
		// Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.share: {
				String name = "";
		        // Text from the service: "listening to" plus the now-playing text, unless that
		        // text is empty or equals no_track, followed by the item's uri when it is
		        // shareable.
		        if (audioService != null && audioService.hasTrack()) {
	                String audioTitle = audioService.getNowPlayingText();
	                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
	                    name = getString(R.string.listening_to, audioTitle);
	                }
		        	AudioItem audioItem = audioService.getCurrentItem();
		        	if ((audioItem != null) && audioItem.hasShareableUri()) {
		        		if (name.length() > 0) {
		        			name += " ";
		        		}
		        		name += audioItem.uri;
		        	}	
		        }
		        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		        	// Without a service track, the current item of this playlist is described
		        	// instead, if there is one.
		        	name = trackDisplayName(playlist.getCurrentItem());
		        }
				if (name.length() == 0) {
					name = getString(R.string.listening_to, AppStrings.getText(this, defaultTextResId));
				}
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, name);
	            startActivity(shareIntent);
	            handled = true;
	            break;
	        }

	    	case R.id.stop: {
	        	if (audioService != null) {
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	            handled = true;
	            break;
	    	}

	    	// The scroll position is saved first, so refreshPlaylistView can restore it after the
	    	// expanded playlist arrives.
	    	case R.id.refresh: {
	    		savePlaylistState();
	    		expandPlaylist();
	    		handled = true;
	    		break;
	    	}

	    	// The shuffle menu items set the mode without a toast and leave handled false.
	    	case R.id.shuffle_mode_on: {
		        setShuffleMode(ShuffleMode.SHUFFLE, null);
	            break;
	    	}

	    	case R.id.shuffle_mode_off: {
		        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	            break;
	    	}

	    	// The repeat items act only when a playlist exists; otherwise handled stays false and
	    	// the item goes to the superclass.
	    	case R.id.repeat_mode_off: {
	    		if (playlist != null) {
			        setRepeatMode(RepeatMode.OFF, null);
		            handled = true;
	    		}
	            break;
	    	}

	    	case R.id.repeat_mode_single: {
	    		if (playlist != null) {
			        setRepeatMode(RepeatMode.ONE_TRACK, null);
		            handled = true;
	    		}
	            break;
	    	}

	    	case R.id.repeat_mode_all: {
	    		if (playlist != null) {
			        setRepeatMode(RepeatMode.ALL_TRACKS, null);
		            handled = true;
	    		}
	            break;
	    	}

	        // Only shows a toast; it does not scroll the list.
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
	        	break;
	        	
	        default:
	            break;
	    }

	    if (handled == false) {
	        return super.onOptionsItemSelected(item);
	    }
	    else {
	        return true;
	    }
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
	    	SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
	    	if (shuffleModeSubMenu != null) {
	    		ShuffleMode shuffleMode = getShuffleMode();
	    		// SEQUENTIAL maps to the "off" entry and every other mode to "on".
	    		int shuffleModeMenuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	    		MenuItem shuffleModeMenuSubItem = shuffleModeSubMenu.findItem(shuffleModeMenuItemId);
	    		if (shuffleModeMenuSubItem != null) {
	    			shuffleModeMenuSubItem.setChecked(true);
	    		}
	    	}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
	    	SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
	    	if (repeatModeSubMenu != null) {
	    		RepeatMode repeatMode = getRepeatMode();
	    		int repeatModeMenuItemId;
	    		switch (repeatMode) {
		    		// Any unlisted repeat mode falls through to OFF, so repeatModeMenuItemId is
		    		// always assigned.
		    		default:
		    		case OFF:
		    			repeatModeMenuItemId = R.id.repeat_mode_off;
		    			break;
		    		case ONE_TRACK:
		    			repeatModeMenuItemId = R.id.repeat_mode_single;
		    			break;
		    		case ALL_TRACKS:
		    			repeatModeMenuItemId = R.id.repeat_mode_all;
		    			break;
	    		}
	    		MenuItem repeatModeMenuSubItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
	    		if (repeatModeMenuSubItem != null) {
	    			repeatModeMenuSubItem.setChecked(true);
	    		}
	    	}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Handles the response from the permission dialog when setting ringtone.
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the context-menu group ids passed by setRingtoneWithPermission.
        // pendingPosition holds the track position. Any other code goes to the
        // superclass, and the pending state is cleared in every case.
        switch (requestCode) {
            // The request code equals the context-menu group, because setRingtoneWithPermission
            // passed groupId or pendingRequestCode as the code.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, complete the set ringtone action
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, complete the set ringtone action
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, complete the set ringtone action
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
		// Reset pending state
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
	 * code is not used: the permission is read back with canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Handle the result of the write settings request
		if (requestCode == 50) {
			boolean permissionWasGranted = false;
			if (canWriteSettings() == true) {
				permissionWasGranted = true;
			}
			if (permissionWasGranted == true) {
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					// Going back through setRingtoneWithPermission continues with the
					// storage-permission step using the parked group and position.
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				// Reset pending state
				pendingRequestCode = -1;
				pendingPosition = -1;
			}

		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    /**
     * Create a popup dialog.
     * @param id The ID of the type of dialog to create.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details and dialog 3 is the indeterminate "getting info" progress.
        // Any other id goes to the superclass.
        Dialog dialog;
    	switch (id) {
    	
			case 2:
		        LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                // Both OK and cancel clear showingTrackInfo, which stops onPrepareDialog
	                // filling the view and onSaveInstanceState recording its scroll.
	                public void onClick(DialogInterface dialog, int whichButton) {
	    	    		showingTrackInfo = false;
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
	    	    		showingTrackInfo = false;
				    }
				})
	            .create();
	            break;

			case 3:
				{
					ProgressDialog progress = new ProgressDialog(this);
					dialog = progress;
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling stops the task and removes dialog 3, so the next showDialog(3)
					// builds it again and onPrepareDialog starts a new fetch. Nothing happens when
					// no task is running.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
			            	if (currentTask != null) {
			            		currentTask.cancel(true);
			            		currentTask = null;
			            		pendingTrack = null;
						        removeDialog(3);
			            	}
						}
					});
				}
				break;

    		default:
    			dialog = super.onCreateDialog(id);
    	}
        return dialog;
    }
    
    /**
     * Runs on every showDialog, after onCreateDialog the first time. For dialog 2 it copies the
     * trackInfo fields into the views; for dialog 3 it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
			case 2:
				// The view is filled only while showingTrackInfo is set by a finished fetch or
				// restored state.
				if ((showingTrackInfo == true) && (trackInfoView != null)) {
					TextView trackInfoTitleView = trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null) {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							trackInfoTitleView.setText(trackInfoTitle);
						}
						else {
							trackInfoTitleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistView = trackInfoView.findViewById(R.id.artist_text);
					// The artist, album, year, Shoutcast and description rows all follow one
					// pattern: heading, divider and text are all visible only when the value is
					// non-empty, and all GONE otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				        if (trackInfoArtistHeadingView != null) {
				        	trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
				        }
				        if (trackInfoArtistLineView != null) {
				        	trackInfoArtistLineView.setVisibility(View.VISIBLE);
				        }
					    if (trackInfoArtistView != null) {
						    trackInfoArtistView.setText(trackInfoArtist);
						    trackInfoArtistView.setVisibility(View.VISIBLE);
					    }
					}
					else {
				        if (trackInfoArtistHeadingView != null) {
				        	trackInfoArtistHeadingView.setVisibility(View.GONE);
				        }
				        if (trackInfoArtistLineView != null) {
				        	trackInfoArtistLineView.setVisibility(View.GONE);
				        }
					    if (trackInfoArtistView != null) {
						    trackInfoArtistView.setVisibility(View.GONE);
					    }
					}
					View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumView = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				        if (trackInfoAlbumHeadingView != null) {
				        	trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
				        }
				        if (trackInfoAlbumLineView != null) {
				        	trackInfoAlbumLineView.setVisibility(View.VISIBLE);
				        }
					    if (trackInfoAlbumView != null) {
					    	trackInfoAlbumView.setText(trackInfoAlbum);
					    	trackInfoAlbumView.setVisibility(View.VISIBLE);
					    }
					}
					else {
				        if (trackInfoAlbumHeadingView != null) {
				        	trackInfoAlbumHeadingView.setVisibility(View.GONE);
				        }
				        if (trackInfoAlbumLineView != null) {
				        	trackInfoAlbumLineView.setVisibility(View.GONE);
				        }
					    if (trackInfoAlbumView != null) {
					    	trackInfoAlbumView.setVisibility(View.GONE);
					    }
					}
					View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearView = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				        if (trackInfoYearHeadingView != null) {
				        	trackInfoYearHeadingView.setVisibility(View.VISIBLE);
				        }
				        if (trackInfoYearLineView != null) {
				        	trackInfoYearLineView.setVisibility(View.VISIBLE);
				        }
					    if (trackInfoYearView != null) {
						    trackInfoYearView.setText(trackInfoYear);
						    trackInfoYearView.setVisibility(View.VISIBLE);
					    }
					}
					else {
				        if (trackInfoYearHeadingView != null) {
				        	trackInfoYearHeadingView.setVisibility(View.GONE);
				        }
				        if (trackInfoYearLineView != null) {
				        	trackInfoYearLineView.setVisibility(View.GONE);
				        }
					    if (trackInfoYearView != null) {
						    trackInfoYearView.setVisibility(View.GONE);
					    }
					}
					View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
					// The Shoutcast text exists only for live streams with status data;
					// showTrackInfo builds it and the metadata path sets it to "".
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				        if (trackInfoShoutcastHeadingView != null) {
				        	trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
				        }
				        if (trackInfoShoutcastLineView != null) {
				        	trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
				        }
					    if (trackInfoShoutcastView != null) {
						    trackInfoShoutcastView.setText(trackInfoShoutcast);
						    trackInfoShoutcastView.setVisibility(View.VISIBLE);
					    }
					}
					else {
				        if (trackInfoShoutcastHeadingView != null) {
				        	trackInfoShoutcastHeadingView.setVisibility(View.GONE);
				        }
				        if (trackInfoShoutcastLineView != null) {
				        	trackInfoShoutcastLineView.setVisibility(View.GONE);
				        }
					    if (trackInfoShoutcastView != null) {
						    trackInfoShoutcastView.setVisibility(View.GONE);
					    }
					}
					View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionView = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				        if (trackInfoDescriptionHeadingView != null) {
				        	trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
				        }
				        if (trackInfoDescriptionLineView != null) {
				        	trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
				        }
					    if (trackInfoDescriptionView != null) {
					    	trackInfoDescriptionView.setText(trackInfoDescription);
					    	trackInfoDescriptionView.setVisibility(View.VISIBLE);
					    	// The scroll is posted so it runs after the description is laid out;
					    	// the saved offset then applies to the full content height.
					    	final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					    	if (scrollView != null) {
					    		scrollView.post(new Runnable() {
					    			public void run() {
					    				scrollView.scrollTo(0, trackInfoScrollY);
					    			}
					    		});
					    	}
					    }
					}
					else {
				        if (trackInfoDescriptionHeadingView != null) {
				        	trackInfoDescriptionHeadingView.setVisibility(View.GONE);
				        }
				        if (trackInfoDescriptionLineView != null) {
				        	trackInfoDescriptionLineView.setVisibility(View.GONE);
				        }
					    if (trackInfoDescriptionView != null) {
					    	trackInfoDescriptionView.setVisibility(View.GONE);
					    }
					}
				}
				break;

			case 3:
				// The fetch path depends on the track: live streams query a Shoutcast status page,
				// assets read embedded metadata, and other uris use RemoteInfoTask. Each ends by
				// removing dialog 3.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.source.isLiveStream() == true) {
						// A stream whose URL last failed with "no status page" is not queried
						// again; it goes straight to the empty-info dialog.
						if (isNewHtml(track.uri)) {
							pendingTrack = track;
							ShoutcastInfoTask.PlaylistCallback shoutcastHandler = new ShoutcastInfoTask.PlaylistCallback() {
								public void onShoutcastInfo(final ShoutcastInfo info) {
									showTrackInfo(track, info);
								}
								// Codes -1 and -3 mean the server has no status page: it is not asked again.
								public void onShoutcastError(String url, int code) {
									if ((code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE) || (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE)) {
										lastBadHtml = url;
									}
								}
							};
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastHandler);
							currentTask = shoutcastTask;
							shoutcastTask.execute(new String[] {track.uri});
						}
						else {
							// With empty info, showTrackInfo shows only the item's title and
							// description.
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					}						
					else {
						pendingTrack = track;
						// The callback may run off the UI thread, so it clears the task state at
						// once and posts the dialog work to handler.
						MetadataListener trackInfoHandler = new MetadataListener() {
							public void onMetadata(final TrackMetadata info) {
								currentTask = null;
								pendingTrack = null;
								// Show dialog with track info (can only be run on UI thread)
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() { 
											removeDialog(3);
											// With no metadata the dialog falls back to the
											// playlist title and leaves album, artist and year
											// empty, which hides those rows.
											if (info != null) {
												trackInfoTitle = info.getTitle();
												trackInfoAlbum = info.album;
												trackInfoArtist = info.artist;
												trackInfoYear = info.year;
											}
											else {
												trackInfoTitle = track.title;
												trackInfoAlbum = "";
												trackInfoArtist = "";
												trackInfoYear = "";
											}
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Asset paths join the playlist folder and the file name. For example,
						// folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty or null
						// folder opens "a.mp3".
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoHandler);
							currentTask = assetTask;
							try {
								String fileName = track.uri;
								String folder = playlist.folder;
								String path = ((folder != null) && ("".equals(folder) == false)) ? folder + "/" + fileName : fileName;
								// If the asset cannot be opened, the IOException path clears the
								// task state and replaces the progress dialog with a "not
								// available" toast.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingTrack = null;
								// Show toast that track info is not available (can only be run on UI thread)
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() { 
											removeDialog(3);
											Toast.makeText(Audio174997.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoHandler);
							currentTask = remoteTask;
							remoteTask.execute(new String[] {track.uri});
						}
					}						
				}
				else {
					// Show toast that track info is not available (can only be run on UI thread)
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() { 
								removeDialog(3);
								Toast.makeText(Audio174997.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

    		default:
    			break;
    	}
    }

	/**
	 * Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
	 * SAVED a reload with a one-day maximum age, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
    		AdLoader.refresh();
    		
    		// Check state of Playlist Manager
        	PlaylistStatus status = Audio174997_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
                // Refresh the playlist
        		loadPlaylist(DateUtils.DAY_IN_MILLIS);
        	}
        }
		
	}

    @Override
	protected void onResume() {
		super.onResume();
	}
    
	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // Loading is asynchronous. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter triggers expandPlaylist.
        Intent loadIntent = new Intent("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.LOAD", null, this, Audio174997_PlaylistManager.class);
        loadIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio174997_playlist.json");
        loadIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * The built playlist is handed over with the static setCurrentPlaylist before the intent
     * starts; the intent itself carries only resource ids, the file name and the
     * save-after-expanding flag. The spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio174997_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio174997/playlist_649823_550641_174997";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = Audio174997.this.getClass().getName();
        Audio174997_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174997_track_files);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174997_track_titles);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174997_track_descriptions);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174997_track_types);
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio174997_playlist.json");
        expandIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showProgressIndicator();
    }

    /**
     * Saves the updated playlist to disk.
     */
    private void savePlaylist() {
        // The save uses the same static hand-off of the current playlist, and the intent names
        // only the file.
        Intent saveIntent = new Intent("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.action.SAVE", null, this, Audio174997_PlaylistManager.class);
        saveIntent.putExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.FILENAME", "Audio174997_playlist.json");
        Audio174997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showProgressIndicator() {
        // Before onCreateOptionsMenu has run there is no refresh item, so the request is
        // remembered in progressPending and replayed there. progressPending is also saved across
        // recreation.
        if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
        }
        else {
        	// Save to restore later, in onCreateOptionsMenu
        	progressPending = true;
        }
    }
    
    /**
     * Also clears progressPending, so a spinner requested before the menu existed is not shown
     * later.
     */
    void hideProgressIndicator() {
        if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
        }
		progressPending = false;
    }
    
	/**
	 * Checks run in this order before SetRingtoneService gets any work: external storage mounted,
	 * playlist present, valid index, not a live stream, and a cellular radio when the type is
	 * ringtone. Each failure shows its own toast.
	 */
	private void setAsSound(final int position, final int soundType) {
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
		    	AudioItem audioItem = null;
		    	// An invalid position leaves audioItem null, which leads to the "could not get
		    	// selected item" toast.
		    	if (playlist.isValidIndex(position) == true) {
		    		audioItem = playlist.getItem(position);
		    	}
		    	if (audioItem != null) {
		    		if (audioItem.source.isLiveStream() == true) {
		    			Toast.makeText(this, 
		    				getString(R.string.unable_to_set_live_stream, 
		    						  getSoundTypeName(soundType)), 
		    				Toast.LENGTH_LONG).show();
		    		}
		    		else {
		    			// A ringtone cannot be set on a device without a cellular radio
		    			boolean noCellularRadio = !hasCellularRadio();
		    			if ((noCellularRadio == true) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
		    			else {
			    			// Call the SetRingtoneService to do the work
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							// The item, the playlist folder and the sound type go as extras; the
							// outcome comes back as RINGTONE_SET or ERROR broadcasts to
							// SetRingtoneReceiver.
							setIntent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM", audioItem);
							setIntent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setIntent);
		    			}
		    		}
		    	}
		    	else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
						  getSoundTypeName(soundType)), 
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the user for permission to write to external storage if needed,
	 * then sets the selected track as a system sound.
     */
	private void setRingtoneWithPermission(final int groupId, final int position) {
		// groupId is the context-menu group (1 ringtone, 2 notification, 3 alarm) and position the
		// track's list position. Both are stored here so the permission callbacks can finish the
		// action, and every path that ends without setting a sound resets them to -1.
		pendingRequestCode = groupId;
		pendingPosition = position;
        // Query for WRITE_EXTERNAL_STORAGE permission (permission model in Android 6+)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    // When a rationale should be shown, the request waits for the user: OK requests
			    // the permission with the parked group as request code, and any other button or a
			    // cancel clears the parked state.
			    showConfirmDialog(getString(R.string.file_save_permission_request),
	                    new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
	                                ActivityCompat.requestPermissions(Audio174997.this,
	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                    pendingRequestCode);
	                                break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
				        			// Reset pending state
				        			pendingRequestCode = -1;
				        			pendingPosition = -1;
	                                break;
                                }
                                default: {
				        			// Reset pending state
				        			pendingRequestCode = -1;
				        			pendingPosition = -1;
	                                break;
                                }
                            }
                    	}
	                }
                    ,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        	// Reset pending state
                			pendingRequestCode = -1;
                			pendingPosition = -1;
                        }
                    });
            }
            else {
		        // Request the permission (callback is onRequestPermissionsResult)
                ActivityCompat.requestPermissions(this,
		                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                 groupId);
            }        
        }
        else {
			// With permission already held the sound is set at once and the parked state is
			// cleared straight away; groups outside 1 to 3 do nothing.
			switch (groupId) {
				case 1: {
					// Already have permission
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					// Already have permission
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					// Already have permission
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// Reset pending state
			pendingRequestCode = -1;
			pendingPosition = -1;
        }
	}
	
    /**
     * Parks the group and position, then asks before leaving for the system screen. OK opens the
     * write-settings page for this package with request code 50; any other outcome clears the
     * parked state.
     */
    private void requestWriteSettingsPermission(final int groupId, final int position) {
		pendingRequestCode = groupId;
		pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
	                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennorex.aghanimihjdi201"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
			        			// Reset pending state
			        			pendingRequestCode = -1;
			        			pendingPosition = -1;
                                break;
                            }
                            default: {
			        			// Reset pending state
			        			pendingRequestCode = -1;
			        			pendingPosition = -1;
                                break;
                            }
                        }
                	}
                }
                ,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    	// Reset pending state
            			pendingRequestCode = -1;
            			pendingPosition = -1;
                    }
                });
    }
    
	/**
	 * Maps the three RingtoneManager types to display strings for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		String soundTypeName;
		switch (soundType) {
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
	 * Before Android 6 (API 23) there is no runtime write-settings check, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
        }
		return true;
	}
	
	/**
	 * A device counts as having no radio only when TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing TelephonyManager counts as having one.
	 */
	private boolean hasCellularRadio() {
		boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager) Audio174997.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            	has = false;
            }
        }
        return has;
	}
	 
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a
	 * cancel goes to the separate cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(message)
	        .setPositiveButton(android.R.string.ok, clickListener)
	        .setNegativeButton(android.R.string.cancel, clickListener)
	        .setOnCancelListener(cancelListener)
        	.create()
	        .show();
	}

    /**
     * On connect, the local and service playlists are reconciled and the controls refreshed. On
     * disconnect, only serviceBound is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
        	// The binder is expected to be a LocalBinder whose service reference yields the
        	// AudioService.
        	audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;
			updateSeekBar();
			// Blink the current time indicator if we aren't playing
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
        	if (playlist != null) {
        		if (audioService != null) {
        			Playlist servicePlaylist = audioService.getPlaylist();
        			// When the service already holds a non-empty copy of this playlist, the screen
        			// adopts the service's instance so both share one cursor and state, and the
        			// adapter shows it.
        			if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
        				if (playlist.isSameAs(servicePlaylist)) {
        					playlist = servicePlaylist;
    		        		audioService.trackIndex = 0;
    		        		audioService.setAutoStart(false);
    		        		TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
    		        		if (adapter != null) /* list may not exist */ {
    		        			adapter.setPlaylist(servicePlaylist);
    		        		}
        				}
        			}
        			else {
		        		// A service with no playlist, or an empty one, takes this playlist without
		        		// starting playback. A service holding a different non-empty playlist is
		        		// left alone.
		        		audioService.setPlaylist(playlist);
		        		audioService.trackIndex = 0;
		        		audioService.setAutoStart(false);
        			}
        			// A pending auto-play waits for the connection, because playTrack needs the
        			// service.
        			if (needsRefresh) {
    					playTrack(0);
        				needsRefresh = false;
        			}
        		}
        	}
			// The indicators are redrawn from the stored modes once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
        @Override
        public void onServiceDisconnected(final ComponentName className) {
        	// audioService is not cleared here; onDestroy clears it.
        	serviceBound = false;
		}
	};

    /**
     * On connect, the cache service loads this screen's cache file; on disconnect, the cache proxy
     * is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheServiceBound = true;
			cacheService.requestLoad("Audio174997_cache.dat");
		}
	
        @Override
        public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheProxy = null;
		}
	};
	
	/**
	 * Updates the controls from player-service broadcasts. Every broadcast is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
			
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == true) {
				// State changes are mapped to command buttons
				if ("com.fennorex.aghanimihjdi201.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.STATE");
					intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.PLAYER_TYPE", 0);
					// PlaybackState.valueOf throws if the state extra is missing or names no
					// constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					switch (playbackState) {
						// Preparing shows the pause button, stops blinking with the time visible,
						// and resets the seek bar and time to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
							
						// Stopped looks the seek bar up again, because onStop may have cleared the
						// field.
						case Stopped:
							// Indicate that we are holding no track, Play button will be displayed
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it already shows the no_track text, so a
							// real "no track" message stays visible.
							if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
								setTrackTitle("");
							}
							break;

						// updateSeekBar reads the duration and starts the one-second progress
						// updater while playing.
						case Playing:
							// Indicate that we are playing, Pause button will be displayed
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
							
						// Paused shows the play button and starts blinking the time.
						case Paused:
							// Indicate that we are paused, Play button will be displayed
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						default:
							break;
					}
	        		// After any state change the rows are redrawn so their playing marks follow
	        		// the service.
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) /* list may not exist */ {
	        			adapter.notifyDataSetChanged();
	        		}
	    		}
	    		// Position is part of seek events
				else if ("com.fennorex.aghanimihjdi201.broadcast.POSITION_CHANGED".equals(action)) {
					// Seek events carry the new position, which moves the bar and the time text.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.fennorex.aghanimihjdi201.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.fennorex.aghanimihjdi201.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes the no_track string. A real text is blanked
					// while the service is stopped, unless the title already reads no_track.
					String nowPlayingText = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							PlaybackState playbackState = audioService.getState();
							if ((playbackState == PlaybackState.Stopped) &&
								(statusText != null) && 
								(statusText.equals(getString(R.string.no_track)) == false)) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.fennorex.aghanimihjdi201.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.fennorex.aghanimihjdi201.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; a missing message changes
					// nothing.
					String error = intent.getStringExtra("com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
    	}
	}  // AudioServiceReceiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
    
	/**
	 * Handles the playlist manager's replies: load and expand results replace the local playlist,
	 * a failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean playerServiceMustSync;
			String action = intent.getAction();
			if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				playerServiceMustSync = true;
				// The service is updated afterwards only if it is connected and either has no
				// playlist or has this same playlist; a service on another playlist is left alone.
				if ((audioService == null) ||
				    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false))) {
					playerServiceMustSync = false;
				}
				// Keep the current repeat and shuffle modes
    			RepeatMode repeatMode =	getRepeatMode();
				// The modes are read from preferences before the swap, so the loaded playlist
				// keeps the user's current shuffle and repeat settings.
				ShuffleMode shuffleMode = getShuffleMode();

	        	// The manager hands the result over through its static current playlist; a null
	        	// result leaves everything unchanged.
	        	Playlist currentPlaylist = Audio174997_PlaylistManager.getCurrentPlaylist();
		        if (currentPlaylist != null) {
		        	playlist = currentPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
            		syncPlaylists(playlist);
    	            refreshPlaylistView();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
    	        	// Save the updated playlist
	        		savePlaylist();
		        	
		        	// syncPlaylists may already have handed the playlist to the service; this
		        	// second hand-over applies only when the test above passed.
		        	if (playerServiceMustSync == true) {
		        		audioService.setPlaylist(playlist);
		        		audioService.trackIndex = 0;
		        	}
		        	updateSeekBar();
		        	// Blink the current time indicator if we aren't playing
		    		if ((audioService != null) && (isPlayingCurrentPlaylist() == true)) {
		    			// After a load, a paused service playing this playlist starts the blink
		    			// again.
		    			if (audioService.getState() == PlaybackState.Paused) {
	    					if (blinker != null) {
	    						blinker.start();
	    					}
		    			}
		    		}
		        }
			}
			else if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Expand the playlist
            	expandPlaylist();
			}
			else if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load, but the expanded playlist is not saved here and the
				// spinner is always hidden afterwards.
				playerServiceMustSync = true;
				if ((audioService == null) ||
				    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false))) {
					playerServiceMustSync = false;
				}
				// Keep the current repeat and shuffle modes
    			RepeatMode repeatMode =	getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

	        	Playlist currentPlaylist = Audio174997_PlaylistManager.getCurrentPlaylist();
		        if (currentPlaylist != null) {
		        	playlist = currentPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
            		syncPlaylists(playlist);
    	            refreshPlaylistView();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		        	
		        	if (playerServiceMustSync == true) {
		        		audioService.setPlaylist(playlist);
		        		audioService.trackIndex = 0;
		        	}
		        }
	    		hideProgressIndicator();
			}
			else if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {			
			}
			else if ("com.fennorex.aghanimihjdi201.Audio174997.PlaylistManager.broadcast.ERROR".equals(action)) {			
				String statusValue = intent.getStringExtra("com.fennorex.aghanimihjdi201.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// PlaylistStatus.valueOf throws on a status name with no matching constant;
					// only ERROR_EXPANDING has an effect.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(statusValue);
					switch (statusEnum) {
						case ERROR_EXPANDING:
				    		hideProgressIndicator();
				    		break;
						default:
				    		break;
					}
				}
			}
    	}
	}  // PlaylistManagerReceiver
	

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing a toast for
	 * each tap. Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * True only when the service is connected, this screen has a playlist, and the service's
	 * playlist is the same as it according to isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Plays the track at the specified index in the playlist.
	 */
	private void playTrack(final int position) {
		
		// The playlist cursor moves even when playback cannot start, so the list still marks the
		// chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
    	AudioItem audioItem = null;
    	// The item comes from the adapter at the same position; without an adapter or item nothing
    	// is sent.
    	TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    	if (adapter != null) {
    		audioItem = (AudioItem) adapter.getItem(position);
    	}
		
    	// Playback needs both the item and a connected service. The playlist is handed over first,
    	// so the TRACK_INDEX extra refers to it.
    	if ((audioItem != null) && (audioService != null)) {

    		audioService.setPlaylist(playlist);
    		audioService.trackIndex = 0;
    		audioService.setAutoStart(false);
            
            // NOTE: Explicit intent to communicate with service
            Intent enqueueIntent = new Intent(audioService.getPlayAction(), null, Audio174997.this, audioService.getClass());
            enqueueIntent.putExtra("com.fennorex.aghanimihjdi201.extra.TRACK_INDEX", position);
            startService(enqueueIntent);
	        
            // Track title is re-queried from the player service
        	titleView = null;

            // Update SeekBar
	        if (!serviceBound) {
	        	// Binding again is only reached when audioService is still set but the connection
	        	// was lost, because the enclosing check needs a non-null service.
	        	bindRequested = true;
	            bindService(enqueueIntent, playerConnection, Context.BIND_AUTO_CREATE);
	        }
	        else {
	        	updateSeekBar();
	        }
	        
		}

	}
	
	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 still goes to the bar, but the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	// Once we have a reference to the player service and it plays this
	// playlist, update the controls
	private void updateSeekBar() {

		// The seek bar is looked up on every call because onStop clears the field. Its max is the
		// service duration, so duration and getPosition share one unit.
		seekBar = findViewById(R.id.seekbar);
		
		// Controls are live only while the service plays this playlist; otherwise the bar is
		// disabled and the buttons are left as they are.
		if (seekBar != null) {
			if ((audioService != null) && 
				(isPlayingCurrentPlaylist() == true)) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's max is the service duration, and progress and seeks use the same
					// unit, so a drag to progress p seeks to p.
					seekBar.setMax(audioService.getDuration());

					// titleView is null after onStop or playTrack, and the title is then read
					// again from the service.
					if (titleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}

					// If the service is playing, start the progress updater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is the one playing;
				// programmatic setProgress calls have fromUser false and do not seek back.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser == true) {
							if (audioService != null) {
				   				if (isPlayingCurrentPlaylist() == true) {
				   					audioService.seekTo(progress);
				   				}
				   				setCurrentTimeText(TimeFormatter.format(progress));
							}
	    				}
	   				}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons are set from the actual playing state once everything else is up to
				// date.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disable seek bar if this playlist is not playing
				seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the UI thread, because the
	 * Shoutcast callback may run elsewhere.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() { 
                    removeDialog(3);
					// Null or empty info gives a plain title with no Shoutcast section.
					if ((info == null) || (info == ShoutcastInfo.empty())) {
						trackInfoTitle = audioItem.title;
				        trackInfoShoutcast = "";
					}
					else {
						String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// A current song is added under the station title after a blank line.
							// For example, station "Radio" and song "Tune" give "Radio", an empty
							// line, then "Tune".
							trackInfoTitle = audioItem.title + lineBreak + lineBreak + info.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
		        		// Builds five lines: online or offline status, current and unique
		        		// listeners, peak, maximum and bitrate, separated by the platform line
		        		// separator.
		        		trackInfoShoutcast = 
		        			(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
		        			getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
		        			getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
		        			getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak + 
		        			getString(R.string.metadata_bitrate, info.bitrate);
					}
	        		trackInfoArtist = "";
	        		trackInfoAlbum = "";
	        		trackInfoYear = "";
    				trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
			    	isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, followed by the shareable
	 * uri. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". Without a
	 * title the uri alone is used. The result is always wrapped in the listening_to format.
	 */
	private String trackDisplayName(final AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				name = title;				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0); 
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				// The uri goes after a space, and only when the item reports a shareable uri.
				if (item.hasShareableUri()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			}
			else {
				String identifier = item.uri;
				if ((identifier != null) && (identifier.length() > 0)) {
					name = item.uri;
				}
			}
    	}
		return getString(R.string.listening_to, name);
	}
	
	/**
	 * Sequential mode sets the plain shuffle icon with the toolbar color. Shuffle only switches to
	 * the active color and keeps the icon already drawn.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * OFF and ALL_TRACKS use the same repeat icon and differ only in color; ONE_TRACK has its own
	 * icon. Unlisted modes fall through to OFF.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	// Hands the given playlist to the player service, keeping its current track
    private void syncPlaylists(final Playlist newPlaylist) {
		// When the service already holds a different playlist instance, this first finds the
		// service's current track in the new playlist so playback keeps its place. It then copies
		// the service state and hands the new playlist over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
			    Playlist.validate();	
				// A service playlist that neither matches the screen's playlist nor isSameAs the
				// new one belongs to another screen, and the method returns without touching the
				// service.
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSameAs(newPlaylist) == false) {
						return;
					}
					// The service's own index is kept when it still points at the playing item.
					// Otherwise the item is looked up in the new playlist, first as an item and
					// then by uri.
					int currentTrackPosition = servicePlaylist.getCurrentIndex();
					if ((currentTrackPosition == -1) ||
						(AudioItem.sameTrack(servicePlaylist.getItem(currentTrackPosition), audioService.getCurrentItem()) == false)) {
						// Match by the current track, or by its uri
						AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if (servicePlaylistItem != null) {
							currentTrackPosition = newPlaylist.indexOf(servicePlaylistItem);
							if (currentTrackPosition == -1) {
								currentTrackPosition = newPlaylist.indexOfUri(servicePlaylistItem.uri);
							}
						}
						else {
							currentTrackPosition = -1;
						}
					}
					// Only a valid index moves the cursor; -1 (not found) leaves the new
					// playlist's cursor as it was.
					if (newPlaylist.isValidIndex(currentTrackPosition)) {
						newPlaylist.setCurrentIndex(currentTrackPosition);
					}
				}
				// The new playlist takes the service's playback state, so rows drawn from it show
				// the real state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
    }
    
    /**
	 * Sets the track title.
	 */
	private void setTrackTitle(final String title) {

		// statusText is stored even when no title view exists, so the text survives recreation and
		// can be shown later.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}

	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * The shared preferences file takes priority, with SEQUENTIAL as default. The fallbacks below
	 * are reached only when no preferences object is returned, because valueOf never returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			// A stored name that matches no ShuffleMode constant makes valueOf throw.
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as for shuffle: the preference (default OFF), then the playlist, then the
	 * service, then OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service playlist is reshuffled only
	 * when it lacks the same tracks, so a shared order is not shuffled twice.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Reshuffle when shuffling is turned on
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Reshuffle the service playlist unless it shares the order of this playlist
			if (servicePlaylist.shuffleMode == ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (servicePlaylist.hasSameTracks(playlist) == false)) {
					servicePlaylist.shuffle();
				}
			}
		}
    	// Update toolbar shuffle indicator
		updateShuffleIndicator(shuffleMode);
		// Save it so we can restore it if this activity is recreated
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode goes to the shared preferences file read by getShuffleMode, so it
				// applies to every playlist this screen adopts later.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
        // Display toast text, if any
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
	 * mode for later playlists.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
    	// Update toolbar repeat indicator
		updateRepeatIndicator(repeatMode);
		// Save it so we can restore it if this activity is recreated
		SharedPreferences preferences = getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
        // Display toast text, if any
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Creates the list adapter for the playlist, or refreshes it.
	 */
	void refreshPlaylistView() {
		// The first call creates the adapter with this activity as click and menu listener; later
		// calls only swap the playlist in.
		if (recyclerView != null) {
			// Create the adapter if not created
			if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
		        		R.layout.audio_list_row_audio174997));
			}
			// Otherwise, refresh
			else {
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) /* list may not exist */ {
					adapter.setPlaylist(playlist);
				}
			}
	        // Restore the list view position
	        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
		        // Scrolls back to the row saved by savePlaylistState, or to row 0 when nothing was
		        // saved.
		        int listIndex = preferences.getInt("listIndex", 0);
		        if (layoutManager != null) {
		        	layoutManager.scrollToPosition(listIndex);
		        }
	        }
	        // A pending auto-play starts track 0 only when the service is stopped, or paused on a
	        // different playlist; the flag is cleared either way.
	        if ((needsRefresh == true) && (playlist != null) && (audioService != null)) {
	        	boolean isPlayingLeadInstance = playlist.isSameAs(audioService.getPlaylist()); 
	        	if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isPlayingLeadInstance == false))) {
	        		// Play the first track
	        		playTrack(0);
	        	}
	    		needsRefresh = false;
	        }
		}
	}

	/**
	 * Background pass that brings cache entries in line with local files and with the player's
	 * state. It returns whether any entry changed, and only then is the list redrawn.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		@Override
		protected Object doInBackground(final Object[] params) {
			
			boolean didCache;
			
			// Without a playlist or a bound cache service nothing is checked, and the result is
			// false.
			if ((playlist != null) && (cacheService != null)) {
		    	boolean cachingEnabled = CacheSettings.isCachingEnabled();
		    	boolean autocacheAll = CacheSettings.isQueueDownloadsEnabled();
				if (audioService != null) {
					// Gather information about the lead playlist
		    		boolean isLead = playlist.isSameAs(audioService.getPlaylist());
					// For a playlist the service is not playing, AudioItem.empty() is compared
					// instead; the status updates below also require isLead, so none of them
					// applies.
					AudioItem currentItem = ((isLead == true) ? audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = playlist.size();
					didCache = false;
					for (int i=0; i<itemCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameTrack(currentItem);
						// Is a downloaded item still in local storage?
			    		if (cacheService.containsItem(uri)) {
				    		// A track marked downloaded is reset when caching is off or its file
				    		// is gone. With caching on and the file at getPath(uri), it stays
				    		// downloaded.
				    		CacheItem cacheItem = cacheService.getItem(uri);
				    		if (cacheItem.downloaded == true) {
			    				boolean fileKept = false;
			    				if (cachingEnabled == true) {
			    					if ((cacheService != null) && (uri != null) && (uri.length() > 0)) {
			    						File file = new File(cacheService.getPath(uri));
			    						if (file.exists()) {
			    							fileKept = true;
			    						}
			    					}
			    				}
			    				if (fileKept == false) {
			    					cacheService.setDownloaded(uri, false);
			    					didCache = true;
			    				}
				    		}
				    		CacheItem.CacheStatus status = cacheItem.status;
			    			// With queued downloads enabled, a QUEUED, downloadable, non-live
			    			// track is started without auto-play.
			    			if ((autocacheAll == true) && (status == CacheItem.CacheStatus.QUEUED)) {
		    					if ((item.isDownloadable() == true) && (item.source.isLiveStream() == false)) {
		    						cacheService.download(item.uri, false, false);
		    					}
		    				}
		    				// Items no longer playing are set to STOPPED
		    				else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
	    						// PLAYING or STREAMING entries for tracks other than the service's
	    						// current one are set to STOPPED.
	    						if ((isLead == false) || (isCurrent == false)) {
		    						cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
	    							didCache = true;
		    					}
		    				}
			    		}
			    		// The service's current track is set to STREAMING, PLAYING or PAUSED to
			    		// match the service. A stopped service leaves its entry as it is.
			    		if ((isLead == true) && (isCurrent == true)) {
				    		if (audioService.isPlaying()) {
				    			if (audioService.isStreaming()) {
					    			cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
					    			didCache = true;
				    			}
				    			else {
					    			cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
					    			didCache = true;
				    			}
				    		}
				    		else if (audioService.isPaused()) {
				    			cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
				    			didCache = true;
				    		}
			    		}
					}
				}
				else {
					// Just look for completed downloads that are no longer kept
					int itemCount = playlist.size();
					// Without a service only the download check runs.
					didCache = false;
					for (int i=0; i<itemCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
			    		if (cacheService.containsItem(uri)) {
				    		CacheItem cacheItem = cacheService.getItem(uri);
				    		if (cacheItem.downloaded == true) {
			    				boolean fileKept = false;
			    				if (cachingEnabled == true) {
			    					if ((cacheService != null) && (uri != null) && (uri.length() > 0)) {
			    						File file = new File(cacheService.getPath(uri));
			    						if (file.exists()) {
			    							fileKept = true;
			    						}
			    					}
			    				}
			    				if (fileKept == false) {
			    					cacheService.setDownloaded(uri, false);
			    					didCache = true;
			    				}
				    		}
			    		}
					}
				}
			}
			else {
				didCache = false;
			}

			// didCache is true when at least one cache entry was changed in this pass.
			return new Boolean(didCache);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			Boolean resultBool = (Boolean)result;
			// A cancelled pass does not redraw, even if it changed entries before stopping.
			if ((isCancelled() == false) && (resultBool == true)) {
				if (recyclerView != null) {
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null) /* list may not exist */ {
	        			adapter.notifyDataSetChanged();
	        		}
				}
			}
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A background color of -1 means no toolbar swatch, and the controls keep their own
	 * background. The text color is then passed to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int titleBackgroundColor, final int titleTextColor) {
		
		if (titleBackgroundColor != -1) {
			toolbarSwatchColor = titleBackgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(titleTextColor);
	}

	// Setup colors for standard elements (-1 uses the toolbar theme's color)
	private void applyThemeColors(final int iconColor) {

		// -1 reads the active color from the toolbar theme, and a missing theme leaves the current
		// value unchanged; any other value is used directly.
		if (iconColor == -1) {
	        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	        if (themeId != 0) {
	        	activeIconColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeId));
	        }
		}
		else {
			activeIconColor = iconColor;
		}

		// The toolbar color starts equal to the active color and is replaced by the theme's color
		// when a toolbar theme exists, with the active color as that lookup's default.
		toolbarIconColor = activeIconColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
        	toolbarIconColor = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, themeId), activeIconColor);
        }
		
		ImageView imageView;
		TextView textView;
		
		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);	
		}
		
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);	
		}
		
		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);	
		}
	
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);	
		}
	
		// The shuffle and repeat indicators use the toolbar color; all other controls use the
		// active color.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

	}
	
	/**
	 * True for any non-null URL other than the last one that reported no status page; a null URL
	 * gives false.
	 */
	private boolean isNewHtml(final String pageUrl) {
		boolean isNew = false;
		if (pageUrl != null) {
			if (pageUrl.equals(lastBadHtml) == false) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Pause is shown only when playing is requested and the service is playing this playlist.
	 * Otherwise play is shown, so exactly one of the two is ever visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying == true) && (isPlayingCurrentPlaylist() == true);

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause == true) {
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
			if (showPause == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
