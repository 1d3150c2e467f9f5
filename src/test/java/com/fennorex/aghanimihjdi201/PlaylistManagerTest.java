/*
 * Runs every test once per screen's playlist manager service. Each parameter row gives the screen
 * prefix, the service class, and that manager's static setter and getter for the playlist it
 * holds. A receiver registered before each test collects the manager's five broadcasts into a
 * list. start creates the service, feeds each intent straight into onStartCommand, then pumps the
 * main looper until the expected number of broadcasts arrives or ten seconds pass. Results are
 * checked three ways: by the broadcast action and extras, by the STATUS string the manager leaves
 * in its shared preferences, and by the playlist read back through the getter or from the saved
 * file.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** The six playlist managers, each started with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys share this fixed prefix for all six managers, while actions and broadcasts use
	 * the per-screen prefix built by prefix().
	 */
	private static final String EXTRA = "com.fennorex.aghanimihjdi201.PlaylistManager.extra.";
	/**
	 * Milliseconds in a day (24 × 60 × 60 × 1000). It is used as a generous max age, and doubled
	 * to age a file past that limit.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * The screen name doubles as the test's display name through {0}.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The last row's manager exposes its playlist as setLoadedPlaylist and getLoadedPlaylist,
		// so the method references absorb that difference and the tests stay the same for every
		// row.
		return Arrays.asList(new Object[][] {
				{ "Audio174996", Audio174996_PlaylistManager.class, (Consumer<Playlist>) Audio174996_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio174996_PlaylistManager::getCurrentPlaylist },
				{ "Audio174997", Audio174997_PlaylistManager.class, (Consumer<Playlist>) Audio174997_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio174997_PlaylistManager::getCurrentPlaylist },
				{ "Audio174999", Audio174999_PlaylistManager.class, (Consumer<Playlist>) Audio174999_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio174999_PlaylistManager::getCurrentPlaylist },
				{ "Audio175000", Audio175000_PlaylistManager.class, (Consumer<Playlist>) Audio175000_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio175000_PlaylistManager::getCurrentPlaylist },
				{ "Audio175001", Audio175001_PlaylistManager.class, (Consumer<Playlist>) Audio175001_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio175001_PlaylistManager::getCurrentPlaylist },
				{ "Audio175002", Audio175002_PlaylistManager.class, (Consumer<Playlist>) Audio175002_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio175002_PlaylistManager::getLoadedPlaylist },
		});
	}

	private final String screen;
	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setCurrent;
	private final Supplier<Playlist> current;
	/**
	 * Each manager loads and saves its own file, named after the screen, for example
	 * Audio174996_playlist.json.
	 */
	private final String file;
	/**
	 * Robolectric's application hosts the receiver and reads the files and preferences the manager
	 * writes.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; start clears this list before each run and returns a copy of
	 * it.
	 */
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagerTest(String screen, Class<? extends Service> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
		this.screen = screen;
		this.manager = manager;
		this.setCurrent = setCurrent;
		this.current = current;
		this.file = screen + "_playlist.json";
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// These five broadcasts are the only ones counted, so start's exact-count check ignores
		// any other action the manager sends.
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		setCurrent.accept(null);
	}

	@Test
	public void loadsAFreshFile() throws Exception {
		// Writes the sample with the loader's own writer, so the format is the one load reads. The
		// file's modified time is now, well inside ONE_DAY.
		new Playlist.PlaylistLoader(sample()).write(context, file);

		Intent loaded = start(1, load(file, ONE_DAY)).get(0);
		assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(file, loaded.getStringExtra(EXTRA + "FILENAME"));
		// FRESH is read from the manager's preferences, not from the broadcast.
		assertEquals("FRESH", status());
		assertSameAsSample(current.get());
	}

	@Test
	public void doesNotLoadMissingStaleDamagedOrUnnamedFiles() throws Exception {
		// No file has been written yet, which gives NOT_FOUND.
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", start(1, load(file, ONE_DAY)));

		new Playlist.PlaylistLoader(sample()).write(context, file);
		// Backdating the file by two days puts it past the one-day limit, which gives STALE.
		assertTrue(context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", start(1, load(file, ONE_DAY)));

		// Reopening the file for output empties it, so the file exists and is new but its content
		// cannot be read back.
		context.openFileOutput(file, 0).close();
		assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", start(1, load(file, 0)));

		// An empty file name gives a plain ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		assertBroadcast("ERROR", "ERROR_LOADING", start(1, load("", ONE_DAY)));
		// None of the four failures sets a playlist, so the one cleared in listen is still null.
		assertNull(current.get());
	}

	@Test
	public void expandsTheScreensTracksAndSavesThem() throws Exception {
		// The remote tracks and the remote playlist are fetched from the stub server, so it must
		// be running before EXPAND is sent.
		StubServer.start();
		// The current playlist starts as what an expander built from only the key; EXPAND then
		// fills it from the screen's resource arrays.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
		skeleton.key = screen + "/playlist";
		setCurrent.accept(skeleton.build());
		Intent expand = intent("EXPAND");
		// Each pair maps an extra name to an array suffix. For the first screen, FILES_RES_ID gets
		// the id of Audio174996_track_files; a screen without that array gets 0.
		for (String[] extra : new String[][] { { "FILES", "files" }, { "TITLES", "titles" }, { "DESCRIPTIONS", "descriptions" }, { "TRACK_TYPES", "types" } }) {
			expand.putExtra(EXTRA + extra[0] + "_RES_ID", context.getResources().getIdentifier(screen + "_track_" + extra[1], "array", context.getPackageName()));
		}
		expand.putExtra(EXTRA + "FILENAME", file);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

		// With SAVE_AFTER_EXPANDING set, two broadcasts come in order: EXPANDED, then SAVED.
		List<Intent> broadcasts = start(2, expand);
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(screen + "/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertEquals("SAVED", status());

		Playlist expanded = current.get();
		// These rows hold for every screen: item 1 is an asset named by its bare file name, item 2
		// a downloadable file and item 3 a live stream.
		assertEquals("evening.wav", expanded.getUri(1));
		assertTrue(expanded.getItem(1).isAsset());
		assertTrue(expanded.getItem(2).isDownloadable());
		assertTrue(expanded.getItem(3).source.isLiveStream());
		// Only a screen whose types and files name a remote playlist expands. That fifth entry is
		// replaced by its two episodes, turning five entries into six rows, with the episodes at 4
		// and 5.
		if (Playlist.isExpandable(context, context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName()),
				context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName()))) {
			assertEquals(6, expanded.size());
			assertEquals("Episode Two", expanded.getItem(5).title);
			assertEquals("http://localhost:8765/episode1.wav", expanded.getUri(4));
			assertTrue(expanded.getItem(4).isDownloadable());
		} else {
			assertEquals(4, expanded.size());
		}
		// Reading the file back and matching it against the current playlist shows that the
		// expanded list was saved, not the skeleton.
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(context, file);
		assertTrue(saved.toPlaylist(context).matches(expanded));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		// SAVE writes the playlist the getter returns, so the sample has to be installed first.
		setCurrent.accept(sample());
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", file);

		Intent saved = start(1, save).get(0);
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals(file, saved.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("SAVED", status());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, file);
		assertFalse(loader.hasFailed());
		assertSameAsSample(loader.toPlaylist(context));
	}

	@Test
	public void expandAndSaveWithoutAPlaylistFail() throws Exception {
		// listen cleared the playlist, so EXPAND has nothing to work on: it reports
		// ERROR_EXPANDING and adds no playlist id.
		List<Intent> expandError = start(1, intent("EXPAND"));
		assertBroadcast("ERROR", "ERROR_EXPANDING", expandError);
		assertFalse(expandError.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));

		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", file);
		assertBroadcast("ERROR", "ERROR_SAVING", start(1, save));
		// A failed save leaves no file behind.
		assertFalse(context.getFileStreamPath(file).exists());
	}

	@Test
	public void cancelEndsTheExpandsAndLoadsAfterIt() throws Exception {
		// A valid file exists and a playlist is current, so the test can show that neither the
		// cancelled expand nor the cancelled load replaces it.
		new Playlist.PlaylistLoader(sample()).write(context, file);
		Playlist before = sample();
		setCurrent.accept(before);

		// CANCEL arrives with start id 1, then EXPAND and LOAD with ids 2 and 3. Exactly two
		// broadcasts come: the cancelled expand, then the cancelled load.
		List<Intent> broadcasts = start(2, intent("CANCEL"), intent("EXPAND"), load(file, 0));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertBroadcast("ERROR", "CANCELLED_LOADING", broadcasts.subList(1, 2));
		// The playlist set before the cancel is still the current one afterwards.
		assertEquals(before, current.get());
	}

	/** Starts the manager with the intents as startService would, and waits for its broadcasts. */
	private List<Intent> start(int broadcasts, Intent... intents) throws InterruptedException {
		// The service is built with the first intent, but only create() runs here. Every intent,
		// the first included, then reaches onStartCommand in order with start ids 1, 2, 3.
		received.clear();
		ServiceController<? extends Service> controller = Robolectric.buildService(manager, intents[0]).create();
		for (int i = 0; i < intents.length; i++) {
			controller.get().onStartCommand(intents[i], 0, i + 1);
		}
		// Every 10 ms it idles the main looper so the manager's posted work and broadcast
		// deliveries run. It stops once enough broadcasts are in or ten seconds have passed.
		for (long end = System.currentTimeMillis() + 10000; received.size() < broadcasts && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.destroy();
		// The count must match exactly, so one extra broadcast delivered while waiting fails the
		// test just as a missing one does.
		assertEquals(broadcasts, received.size());
		// Returns a copy because the next call to start clears received.
		return new ArrayList<>(received);
	}

	private String prefix() {
		// Per-screen prefix for actions and broadcasts, for example
		// com.fennorex.aghanimihjdi201.Audio174996.PlaylistManager. followed by action.LOAD.
		return "com.fennorex.aghanimihjdi201." + screen + ".PlaylistManager.";
	}

	private Intent intent(String action) {
		// An explicit intent to the manager class, with no data URI.
		return new Intent(prefix() + "action." + action, null, context, manager);
	}

	private Intent load(String filename, long maxAge) {
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", filename);
		// The max age in milliseconds, sent as a long extra.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return load;
	}

	private String status() {
		// The manager records its last outcome under STATUS, in preferences named like the prefix
		// without its trailing dot. The result is null if nothing was recorded.
		return context.getSharedPreferences("com.fennorex.aghanimihjdi201." + screen + ".PlaylistManager", 0).getString("STATUS", null);
	}

	private void assertBroadcast(String broadcast, String status, List<Intent> broadcasts) {
		// Checks only the first broadcast in the list, and also requires the status stored in
		// preferences to equal the broadcast one.
		assertEquals(prefix() + "broadcast." + broadcast, broadcasts.get(0).getAction());
		assertEquals(status, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(status, status());
	}

	private Playlist sample() {
		// Builds a new two-track playlist on each call, with shuffle, repeat, playback state,
		// current index, description and an artist all set, so each of them must survive a save
		// and a load.
		AudioItem asset = new AudioItem("morning.wav", "Morning", "Early", MediaSource.ASSET);
		asset.artist = "The Band";
		Playlist p = new Playlist(screen + "/playlist", "Tracks", Arrays.asList(asset,
				new AudioItem("http://localhost:8765/stream", "Live Radio", "Live", MediaSource.STREAM)));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.playbackState = AudioService.PlaybackState.Paused;
		p.setCurrentIndex(1);
		p.description = "Two tracks";
		return p;
	}

	private void assertSameAsSample(Playlist p) {
		Playlist sample = sample();
		assertTrue(p.matches(sample));
		assertEquals("The Band", p.getItem(0).artist);
		// sample() never sets folder, yet the loaded copy must report audio.
		assertEquals("audio", p.folder);
		assertEquals(sample.shuffleMode, p.shuffleMode);
		assertEquals(sample.repeatMode, p.repeatMode);
		assertEquals(sample.playbackState, p.playbackState);
		assertEquals(1, p.getCurrentIndex());
		assertEquals("Two tracks", p.description);
	}
}
