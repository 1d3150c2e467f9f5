/*
 * Drives each of the six audio screens through Robolectric as a user would, with one parameter row
 * per screen and two flags that choose which assertions apply. open starts the stub server, makes
 * the info tasks run on the spot, sets up the activity and calls host.run(). Every helper that
 * acts (tap, click, menu and contextItem) also calls host.run() before the test reads the service,
 * views, toasts, dialogs or preferences. Playback is checked through the AudioService instance
 * that host returns. Rows are read through row(), which lays the recycler out first so their view
 * holders exist.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Each job of the six audio screens, run as a user runs it on the screen's own list: rows 0 and 1
 *  are assets, 2 a remote file, 3 the live stream; an expandable list ends with a remote playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * The class's simple name labels the test and prefixes the screen's resource arrays, for
	 * example Audio174996_track_titles.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				// the screen; whether its list is expandable; whether a track whose info cannot be
				// read is reported with a toast (else the dialog shows the track's own info)
				{ Audio174996.class, true, true },
				{ Audio174997.class, false, true },
				{ Audio174999.class, true, true },
				{ Audio175000.class, false, true },
				{ Audio175001.class, true, false },
				{ Audio175002.class, false, false },
		});
	}

	private final Class<? extends Activity> screen;
	private final boolean expandable;
	private final boolean failureToast;
	/**
	 * Created in open with AudioService; service() returns the instance it holds.
	 */
	private Host host;
	/**
	 * Kept so that tests can pause, stop, destroy or recreate the screen. activity is reassigned
	 * after a recreate so later lookups reach the new screen.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private RecyclerView recycler;

	public ScreenTest(Class<? extends Activity> screen, boolean expandable, boolean failureToast) {
		this.screen = screen;
		this.expandable = expandable;
		this.failureToast = failureToast;
	}

	@Before
	public void open() throws Exception {
		host = new Host(AudioService.class);
		// Serves the remote file, the stream and the remote playlist that the screens' lists point
		// at.
		StubServer.start();
		// The info tasks run at once, their results arriving through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup() takes the activity through create, start and resume, so the list and the toolbar
		// menu exist before any test runs.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		host.run();
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
	}

	@Test
	public void opensWithItsList() {
		// Titles come from the screen's own array, so the same check fits every screen.
		String[] titles = activity.getResources().getStringArray(
				activity.getResources().getIdentifier(screen.getSimpleName() + "_track_titles", "array", activity.getPackageName()));
		// Only the first four rows are compared with the array; any rows after them come from the
		// expansion.
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		// An expandable list shows the remote playlist's two episodes in its place.
		assertEquals(expandable ? 6 : 4, recycler.getAdapter().getItemCount());
	}

	@Test
	public void aTapPlaysTheTrackThroughTheService() throws Exception {
		// Row 1 is the second asset, titled Evening on every screen; the service, the title view
		// and the pause button must all agree after the tap.
		tap(1);
		assertTrue(service().isPlaying());
		assertEquals("Evening", service().getCurrentItem().title);
		assertEquals("Evening", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theControlsTheSeekBarAndTheTimesDriveThePlayer() throws Exception {
		tap(0);
		// time_total shows the asset's length as m:ss; here the track is two seconds long.
		assertEquals("0:02", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(service().isPaused());
		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals("Evening", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Morning", service().getCurrentItem().title);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener directly with 1500 ms and fromUser true, as a drag would. The player
		// must end up within 50 ms of that position, and the label shows 0:01, the whole seconds
		// in 1.5 s.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.run();
		assertEquals(1500, service().getPosition(), 50);
		assertEquals("0:01", text(R.id.time_current));

		// Stop is a menu entry rather than a button, and it resets the shown time to 0:00.
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void theCurrentTimeBlinksWhilePausedAndNotWhilePlayingNorAfterTheScreenIsGone() throws Exception {
		tap(0);
		// While playing, the time stays visible over both ticks; once paused, at least one tick
		// hides it.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), blinks());
		click(R.id.pause);
		assertTrue(blinks().contains(View.INVISIBLE));
		click(R.id.play);
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), blinks());
		click(R.id.pause);
		// After the screen is destroyed the blinker must be still: both ticks show the same
		// visibility, whichever it is.
		controller.pause().stop().destroy();
		List<Integer> gone = blinks();
		assertEquals(gone.get(0), gone.get(1));
	}

	/** The current time's visibility after each of two half-second blinker ticks. */
	private List<Integer> blinks() {
		// Each idle moves the main looper's clock on by 500 ms and runs whatever fell due.
		View time = activity.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			seen.add(time.getVisibility());
		}
		return seen;
	}

	@Test
	public void shuffleAndRepeatChangeShowAToastPersistAndReachTheService() throws Exception {
		// Every screen stores its modes in these same preferences, as the enum constant's name.
		SharedPreferences prefs = activity.getSharedPreferences("com.fennorex.aghanimihjdi201.AudioActivity", 0);
		// From the state after open, one tap of each indicator gives SHUFFLE and ONE_TRACK, each
		// with its own toast.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

		// The menu sets a mode directly instead of cycling through them.
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void shareSendsTheTracksTitleAndLink() throws Exception {
		// Row 2, the remote file, is shared once from its context menu and once from the options
		// menu while it plays; both must carry its title and URI.
		contextItem(2, R.string.audio_context_menu_share);
		assertSharedRemoteTrack();
		tap(2);
		menu(R.id.share);
		assertSharedRemoteTrack();
	}

	private void assertSharedRemoteTrack() {
		// getNextStartedActivity consumes the intent, so the second check sees the second share.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Remote Track") && text.contains("http://localhost:8765/remote.wav"));
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
		// Row 3 is the stream: its status line must start with the online text, and its title must
		// carry the stream's current title.
		contextItem(3, R.string.audio_context_menu_track_info);
		assertTrue(info(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(info(R.id.title_text).contains("Fennorex Radio - Night Session"));
		// The dialog is closed between reads so that the next contextItem shows a newly prepared
		// one.
		closeInfo();
		contextItem(0, R.string.audio_context_menu_track_info);
		// Row 0 shows the asset's tags; row 2 shows the remote file's tags read from the stub
		// server.
		assertEquals("Fennorex Ensemble", info(R.id.artist_text));
		assertEquals("Daybreak", info(R.id.album_text));
		closeInfo();
		contextItem(2, R.string.audio_context_menu_track_info);
		assertEquals("Server Band", info(R.id.artist_text));
		assertEquals("2015", info(R.id.year_text));
	}

	@Test
	public void anAssetsTrackInfoArrivesInTheScreenRecreatedWhileItWasRead() throws Exception {
		List<Runnable> reads = new ArrayList<>();
		// Queues the reads instead of running them, so their results arrive only after the
		// recreate.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		contextItem(0, R.string.audio_context_menu_track_info);
		// The dialog id is taken from the old screen before it is replaced.
		int gettingInfo = shadowOf(activity).getLastShownDialogId();
		activity = controller.recreate().get();
		// A device restores the shown dialog into the new screen and prepares it again, before
		// an expandable list has loaded; Robolectric keeps its dialogs itself, so the test does it.
		activity.showDialog(gettingInfo);
		// Running the queued reads now delivers their results, which must land in the new screen's
		// dialog.
		reads.forEach(Runnable::run);
		host.run();
		assertEquals("Fennorex Ensemble", info(R.id.artist_text));
	}

	@Test
	public void trackInfoThatCannotBeReadIsReported() throws Exception {
		((AudioItem) ((TrackListAdapter) recycler.getAdapter()).getItem(0)).uri = "missing.wav";
		contextItem(0, R.string.audio_context_menu_track_info);
		// Screens without the toast show the dialog anyway, filled from the list's own title, with
		// the artist row hidden.
		if (!failureToast) {
			assertEquals("Morning", info(R.id.title_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
			return;
		}
		// Screens word this failure differently, so any of these five messages is accepted.
		assertTrue(ShadowToast.getTextOfLatestToast(), Arrays.asList(activity.getString(R.string.URI_opening_problem, "missing.wav"),
				activity.getString(R.string.track_info_not_available), activity.getString(R.string.unable_to_get_track_info),
				activity.getString(R.string.error_could_not_get_track_info), activity.getString(R.string.error_failed_to_open_track))
				.contains(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundAfterThePermissionSteps() throws Exception {
		// Mounted external storage and a denied write-settings op make the flow begin at its first
		// step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextItem(0, R.string.audio_context_menu_ringtone);
		// First the user lets the app change system settings, then grants it the storage.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		// The positive button leads to the system's write-settings screen, opened for a result.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Write settings is allowed before the result comes back, as the system screen would do,
		// so the screen moves on to the storage permission.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The grant is recorded in the shadow application before the result is delivered, so the
		// screen finds it granted.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		// With both permissions now held, later picks set the sound with no further steps.
		contextItem(1, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		contextItem(2, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		// A live stream cannot be set as a sound; the toast names the alarm sound it was meant
		// for.
		contextItem(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAnExpandableListThroughItsManagerWithTheSpinnerMeanwhile() throws Exception {
		// Only expandable screens have a refresh item in the toolbar.
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		if (!expandable) {
			assertNull(refresh);
			return;
		}
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// peekNextStartedService reads the intent without consuming it. The intent must target the
		// screen's manager, whose class name is the screen's plus _PlaylistManager, with an EXPAND
		// action.
		Intent expand = shadowOf(activity.getApplication()).peekNextStartedService();
		assertEquals(screen.getName() + "_PlaylistManager", expand.getComponent().getClassName());
		assertTrue(expand.getAction().endsWith(".action.EXPAND"));
		// The action view set on the item is the spinner. It is gone after host.run(), by which
		// point row 4 shows the first episode.
		assertNotNull(refresh.getActionView());
		host.run();
		assertNull(refresh.getActionView());
		assertEquals("Episode One", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid and package, which is what the
		// screen's permission steps react to.
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), mode);
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A text of the track-info dialog. */
	private String info(int id) {
		// The latest dialog must still be showing, or the text read from it would be stale.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Closes the track-info dialog with its button. Robolectric prepares a managed dialog only
	 *  when it creates it, so the test drops it too: a device prepares it again on the next show. */
	private void closeInfo() throws Exception {
		// The id is read before the click, while this dialog is still the last one shown.
		int id = shadowOf(activity).getLastShownDialogId();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		activity.removeDialog(id);
	}

	private View row(int position) {
		// A fixed 480 × 2000 layout makes the recycler bind its rows, so
		// findViewHolderForAdapterPosition returns a holder for the rows the tests use.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(int position) throws Exception {
		row(position).performClick();
		host.run();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		host.run();
	}

	/** Long-presses a row and picks the entry with that title from the menu the screen builds. */
	private void contextItem(int position, int title) throws Exception {
		// The menu is built by the row's own context-menu code, so entries are found by their
		// title text rather than by item id.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
				host.run();
				return;
			}
		}
		// A title the screen never added fails the test and names the missing entry.
		fail("No context menu entry " + activity.getString(title));
	}
}
