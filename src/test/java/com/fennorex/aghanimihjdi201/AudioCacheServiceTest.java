/*
 * Robolectric tests of AudioCacheService through its intent protocol. send starts the service with
 * an action and extras. deliver creates each started service once and hands it a parcel-copied
 * intent. await keeps delivering and idling until a named AudioCache broadcast arrives, dropping
 * the earlier ones. The receiver registered in setUp fills heard, and StubServer serves the remote
 * files.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by every action, extra and broadcast name the tests use.
	 */
	private static final String P = "com.fennorex.aghanimihjdi201.";
	private static final String REMOTE = "http://localhost:8765/remote.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The AudioCache broadcasts heard and not yet awaited, in order. */
	private final List<Intent> heard = new ArrayList<>();
	/** The services running, by class name, as the device keeps them. */
	private final Map<String, Service> running = new HashMap<>();
	private int startId;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "DOWNLOADING",
				"DOWNLOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// Adding CATEGORY_DEFAULT lets the filter also match broadcasts that carry that category;
		// broadcasts with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** Starts AudioCacheService as a screen does. */
	private void send(String action, String extra, String value) {
		// Every request carries AUTOPLAY true, which download then checks is echoed back on
		// DOWNLOADED.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value).putExtra(P + "extra.AUTOPLAY", true));
	}

	private AudioCacheService cacheService() {
		return (AudioCacheService) running.get(AudioCacheService.class.getName());
	}

	/** Hands the started services their intents, over a parcel, creating each service once. */
	private void deliver() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// A service is created once per class and reused afterwards. A test that removes it
			// from running gets a fresh onCreate on the next delivery.
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
			}
			// The parcel round trip gives the service its own copy, so it never holds the test's
			// intent object. The class loader lets app types in the extras be read back.
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(getClass().getClassLoader());
			parcel.recycle();
			running.get(name).onStartCommand(copy, 0, ++startId);
		}
		// Work the services posted to the main looper, including broadcasts to the receiver, runs
		// only when it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services until the broadcast comes; drops what was heard before it. */
	private Intent await(String action) throws Exception {
		// Polls for up to 10 seconds with 10 ms sleeps because downloads run on other threads;
		// when the deadline passes, the test fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			deliver();
			while (!heard.isEmpty()) {
				// Non-matching broadcasts are removed as well, so a later await never sees
				// anything heard before this match.
				Intent intent = heard.remove(0);
				if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
					return intent;
				}
			}
		}
		fail("no " + action);
		return null;
	}

	private File download(String url) throws Exception {
		send("DOWNLOAD", "FROM_URI", url);
		// DOWNLOADING must come first; consuming it makes the DOWNLOADED wait start after it.
		await("DOWNLOADING");
		Intent done = await("DOWNLOADED");
		assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		return new File(done.getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void downloadsIntoTheCacheOnceThenReportsItCached() throws Exception {
		File file = download(REMOTE);
		// The file lands directly in the service's cache directory with exactly the server file's
		// bytes.
		assertEquals(cacheService().getCacheDirectory(), file.getParent());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote.wav").toPath()),
				Files.readAllBytes(file.toPath()));

		send("DOWNLOAD", "FROM_URI", REMOTE);
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheStatus.READY, cacheService().getStatus(REMOTE));
	}

	@Test
	public void refusesAnHtmlAnswer() throws Exception {
		String page = "http://localhost:8765/page.html";
		send("DOWNLOAD", "FROM_URI", page);
		Intent error = await("ERROR");
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		// A rejected download leaves an entry with ERROR status but nothing cached.
		assertEquals(CacheItem.CacheStatus.ERROR, cacheService().getStatus(page));
		assertFalse(cacheService().isCached(page));
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String url = "http://localhost:8765/episode1.wav";
		// An empty-URL START is delivered first so that a service instance exists for
		// generatePath.
		send("START", "FROM_URI", "");
		deliver();
		// A pipe at the download's path holds the downloader until the test reads from it.
		File pipe = new File(cacheService().generatePath(url));
		pipe.getParentFile().mkdirs();
		// Needs a system with the mkfifo command; exit code 0 confirms the pipe was made.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		send("DOWNLOAD", "FROM_URI", url);
		await("DOWNLOADING");

		cacheService().cancelDownload(url);
		deliver();
		// Opening the read end unblocks the writer; -1 shows the cancelled download closed the
		// pipe without writing anything.
		try (FileInputStream reader = new FileInputStream(pipe)) {
			assertEquals(-1, reader.read());
		}
		// Status changes are drained until CANCELLED; await fails the test if it never arrives.
		while (!"CANCELLED".equals(await("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"))) {
			// the earlier status changes
		}
		assertFalse(pipe.exists());
		assertFalse(cacheService().isCached(url));
	}

	@Test
	public void deletesADownloadedFile() throws Exception {
		File file = download(REMOTE);
		send("DELETE", "FROM_URI", REMOTE);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cacheService().isCached(REMOTE));
	}

	@Test
	public void savesTheCacheAndLoadsItInANewInstance() throws Exception {
		File file = download(REMOTE);
		// FILENAME names the saved cache file, and the same name is loaded back below.
		send("SAVE_CACHE", "FILENAME", "Audio175001_cache.dat");
		assertEquals("Audio175001_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		// Destroying and dropping the instance makes the next send create a fresh service, so
		// isCached must come from the loaded file.
		cacheService().onDestroy();
		running.remove(AudioCacheService.class.getName());

		send("LOAD_CACHE", "FILENAME", "Audio175001_cache.dat");
		await("LOADED");
		assertTrue(cacheService().isCached(REMOTE));
		assertEquals(file.getPath(), cacheService().getPath(REMOTE));
	}

	@Test
	public void ignoresAnEmptyUrlAndRepliesItDoesNotWaitFor() throws Exception {
		send("DOWNLOAD", "FROM_URI", "");
		deliver();
		assertFalse(running.containsKey(FileDownloader.class.getName()));

		send("LOAD_CACHE", "FILENAME", "missing.dat");
		// A missing cache file is reported as ERROR with an empty FILE extra.
		assertEquals("", await("ERROR").getStringExtra(P + "extra.FILE"));

		// The load has ended: a late LOADED for it, and a download report for a URL the cache
		// does not hold, change nothing.
		app.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED")
				.putExtra(P + "extra.FILENAME", "missing.dat").putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap()));
		app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(P + "extra.FROM_URI", REMOTE));
		deliver();
		assertTrue(heard.isEmpty());
		assertFalse(cacheService().containsItem(REMOTE));
	}
}
