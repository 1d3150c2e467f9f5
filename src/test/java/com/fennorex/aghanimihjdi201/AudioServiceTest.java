/*
 * Robolectric tests of AudioService's playback states. setUp builds a Host, listens for five
 * broadcasts, binds with START and gets the service through LocalBinder, then gives it a two-track
 * asset playlist. Each test sends intents through startService and runs Host until idle. It then
 * compares the broadcast log, which received reduces to name-and-value strings. Playback time
 * moves only when the main looper is idled for a duration.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the service as the screens do: bind with START, hand it the playlist, send the actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String APP = "com.fennorex.aghanimihjdi201.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Asset tracks whose lengths Host reads from their WAV headers; the checks below depend on
	 * evening being 3000 ms and morning 2000 ms.
	 */
	private final AudioItem morning = new AudioItem("morning.wav", "Morning", "", MediaSource.ASSET);
	private final AudioItem evening = new AudioItem("evening.wav", "Evening", "", MediaSource.ASSET);
	private final Playlist playlist = new Playlist("Audio174996", "Test", Arrays.asList(morning, evening));
	private Host host;
	private AudioService service;

	@Before
	public void bindAsAScreen() throws Exception {
		host = new Host(AudioService.class);
		IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
		filter.addAction(APP + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(APP + "broadcast.POSITION_CHANGED");
		filter.addAction(APP + "broadcast.TRACK_CHANGED");
		filter.addAction(APP + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class);
		app.bindService(start, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is the app's LocalBinder, and service.get() gives the AudioService
				// instance.
				service = (AudioService) ((LocalBinder) binder).service.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Connects the bind and delivers the START intent, so service is set before the next line
		// uses it.
		host.run();
		service.setPlaylist(playlist);
		// The index is set on the field and autostart is turned off, so tests begin at track 0 and
		// play only when they send play.
		service.trackIndex = 0;
		service.setAutoStart(false);
	}

	@Test
	public void playReportsPreparingTheTrackThenPlayingAndItsPosition() throws Exception {
		play(1);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening",
				"STATE_CHANGED Playing"), received());
		assertSame(evening, service.getCurrentItem());
		assertEquals(3000, service.getDuration());
		assertFalse(service.isStreaming());
		// Idling 1200 ms of main-looper time advances the player by the same amount, so the
		// position reads 1200.
		ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
		assertEquals(1200, service.getPosition());
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumesTheTrack() throws Exception {
		// The helper's static state receiver is registered with awaitingItem set, so the pause
		// shows whether the paused track is recorded as currentItem.
		InterstitialHelperBase.registerStateReceiver(app);
		InterstitialHelperBase.awaitingItem = true;
		play(0);
		received();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		send(service.getPauseAction());
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), received());
		assertTrue(service.isPaused());
		assertTrue(morning.isSameTrack(InterstitialHelperBase.currentItem));
		// Unregistered so the static receiver does not outlive this test.
		InterstitialHelperBase.unregisterStateReceiver(app);
		// A second of idle while paused leaves the position at 500. Resuming continues from there
		// with only a Playing change and no Preparing.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(500, service.getPosition());

		play(0);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), received());
		assertEquals(500, service.getPosition());
	}

	@Test
	public void seekMovesThePositionAndReportsIt() throws Exception {
		play(1);
		received();
		service.seekTo(2500);
		// seekTo's completion arrives through the looper, so POSITION_CHANGED is heard only after
		// the host runs.
		host.run();
		assertEquals(Arrays.asList("POSITION_CHANGED 2500"), received());
		assertEquals(2500, service.getPosition());
	}

	@Test
	public void stopLeavesNoTrack() throws Exception {
		play(0);
		received();
		send(service.getStopAction());
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), received());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void nextAndPreviousPlayTheNeighbouringTracks() throws Exception {
		play(0);
		send(service.getNextAction());
		assertSame(evening, service.getCurrentItem());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction());
		assertSame(morning, service.getCurrentItem());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		// Morning is 2000 ms long, so after 2100 ms under ONE_TRACK it has restarted and played
		// 100 ms.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertSame(morning, service.getCurrentItem());
		assertEquals(100, service.getPosition());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		// Evening is 3000 ms long, so 3100 ms passes its end, and ALL_TRACKS wraps from the last
		// track to the first.
		ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
		assertSame(morning, service.getCurrentItem());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(1);
		// With OFF, the end of the last track stops playback and clears the current item.
		ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void remoteFilesAndLiveStreamsPlayFromTheirUrls() throws Exception {
		service.setPlaylist(new Playlist("Audio174997", "Remote", Arrays.asList(
				new AudioItem("http://localhost:8765/remote.wav", "Remote", "", MediaSource.FILE),
				new AudioItem("http://localhost:8765/stream", "Radio", "", MediaSource.STREAM))));
		play(0);
		assertTrue(service.isStreaming());
		// A remote file counts as streaming; its 2500 ms length comes from the server WAV that
		// Host described.
		assertEquals(2500, service.getDuration());
		play(1);
		// The live stream never ends, so a minute of idle leaves it playing, and its length reads
		// -1.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(service.isPlaying());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void aTrackThatCannotBePlayedIsReportedAfterTheStop() throws Exception {
		service.setPlaylist(new Playlist("Audio174996", "Test", Arrays.asList(
				new AudioItem("missing.wav", "Missing", "", MediaSource.ASSET))));
		play(0);
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Missing",
				"STATE_CHANGED Stopped", "ERROR Unable to play Missing"), received());
	}

	/** The play intent a screen sends for a tapped track. */
	private void play(int index) throws Exception {
		// Both extras are always set; TRACK_INDEX chooses the playlist entry to play.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(APP + "extra.TRACK_INDEX", index).putExtra(APP + "extra.PLAYER_TYPE", 0));
		host.run();
	}

	private void send(String action) throws Exception {
		// Sends an intent with an action and no extras, then runs the host so the service has
		// handled it before returning.
		app.startService(new Intent(action, null, app, AudioService.class));
		host.run();
	}

	/** The broadcasts since the last call, each as its name and the extra the screens read. */
	private List<String> received() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String name = intent.getAction().substring((APP + "broadcast.").length());
			// Only STATE_CHANGED, POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED have their own
			// extra. Every other name, TRACK_CHANGED included, reads ERROR_MESSAGE, which is null
			// except on ERROR, so the name appears bare.
			String value = name.equals("STATE_CHANGED") ? intent.getStringExtra(APP + "extra.STATE")
					: name.equals("POSITION_CHANGED") ? String.valueOf(intent.getIntExtra(APP + "extra.SEEK_POSITION", -1))
					: name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT")
					: intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
			names.add(value == null ? name : name + " " + value);
		}
		broadcasts.clear();
		return names;
	}
}
