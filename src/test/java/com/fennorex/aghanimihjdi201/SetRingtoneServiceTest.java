/*
 * Robolectric tests for SetRingtoneService. set() builds the intent a screen would send, creates
 * the service and calls onHandleIntent on the test thread, then returns the action of the last
 * broadcast the application saw. Each result is checked in two ways: through RingtoneManager's
 * default URI for the sound type, and by reading the stored bytes back through the content
 * resolver. The StubServer must be serving before a FILE item's URL is fetched, which the @Before
 * method ensures. Paths such as stubs/server/files resolve against the working directory of the
 * test run.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private Application app;

	/**
	 * Runs before every test. StubServer.start returns at once after the first call, so repeated
	 * runs do not rebind the port.
	 */
	@Before
	public void startServer() throws IOException {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Sends the intent a screen sends, as the system would deliver it, and returns the broadcast. */
	private String set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER", "audio");
		intent.putExtra("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent runs synchronously after create(), so the copy, the settings change and
		// the broadcast are all done before the broadcast list is read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// The shadow keeps every broadcast sent to the application, so the last entry is the
		// outcome of this call. If nothing was sent, get(-1) throws IndexOutOfBoundsException.
		List<Intent> broadcasts = Shadows.shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	/**
	 * Drains the stream into memory and closes it through try-with-resources. An empty stream
	 * gives an empty array.
	 */
	private byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	@Test
	public void anAssetAndARemoteFileBecomeTheDefaultSoundsOfTheirTypes() throws IOException {
		assertEquals("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET",
				set(new AudioItem("morning.wav", "Morning", "", MediaSource.ASSET), RingtoneManager.TYPE_NOTIFICATION));
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The expected bytes come from the asset under "audio", the same folder name that set()
		// passes as AUDIO_FOLDER.
		assertArrayEquals(read(app.getAssets().open("audio/morning.wav")),
				read(app.getContentResolver().openInputStream(notification)));

		assertEquals("com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET",
				set(new AudioItem("http://localhost:8765/remote.wav", "Remote", "", MediaSource.FILE), RingtoneManager.TYPE_RINGTONE));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// StubServer serves this URL from stubs/server/files, so the expected bytes are read
		// straight from that file.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote.wav").toPath()),
				read(app.getContentResolver().openInputStream(ringtone)));
		// Each copy lies in the shared folder for its sound type.
		assertEquals("Ringtones", folderOf(ringtone));
		assertEquals("Notifications", folderOf(notification));
	}

	/**
	 * Queries the DATA column of the media row behind the URI and returns the name of its parent
	 * directory. For example, a path ending in /Ringtones/x.wav gives "Ringtones".
	 */
	private String folderOf(Uri uri) {
		try (Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			row.moveToFirst();
			return new File(row.getString(0)).getParentFile().getName();
		}
	}

	@Test
	public void aTrackThatCannotBeFetchedSendsAnErrorAndChangesNothing() {
		// missing.wav is not among the stub files, so the server answers 404. The service must
		// then broadcast ERROR and leave the alarm default unset, which stays null in a fresh
		// Robolectric environment.
		assertEquals("com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR",
				set(new AudioItem("http://localhost:8765/missing.wav", "Missing", "", MediaSource.FILE), RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
