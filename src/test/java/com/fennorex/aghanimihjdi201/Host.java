/*
 * Test harness shared by the runner and the service tests. The constructor parses each asset and
 * each server WAV, registering lengths and tags with the shadow player and retriever, and adds an
 * endless stream entry. It then creates the bound service and links bindService to its binder. run
 * alternates idling every looper with delivering queued start intents, one service instance per
 * class, until neither has work.
 */
package com.fennorex.aghanimihjdi201;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's side of the app under Robolectric. It describes the app's media to Robolectric's
 * MediaPlayer and MediaMetadataRetriever from the real files (a WAV's length from its header, its
 * tags from its RIFF INFO chunk): the assets, and the stand-in server's files at their URLs, where
 * /stream is a live stream without end or length. It creates the services the app binds or starts,
 * connects the app's bindService calls and delivers its start intents.
 */
final class Host {

	private static final String SERVER = "http://localhost:8765/";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	/** Describes the media and creates the service that the app binds, so that its bindService
	 *  calls connect to it (the app binds one service). */
	Host(Class<? extends Service> bound) throws IOException {
		// An asset's data source is the app's resource file at the asset's offset; each open gives
		// a new FileDescriptor, so the offset alone names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each asset under Playlist.ASSET_FOLDER is opened twice: openFd gives the offset that
		// keys the data source, and open gives the bytes to parse.
		String[] assets = app.getAssets().list(Playlist.ASSET_FOLDER);
		for (String name : assets) {
			String path = Playlist.ASSET_FOLDER + "/" + name;
			try (AssetFileDescriptor fd = app.getAssets().openFd(path); InputStream in = app.getAssets().open(path)) {
				// Registers under the same key the transform builds, so the player's later
				// setDataSource on that asset finds this entry.
				describe(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), in.readAllBytes());
			}
		}
		// Each server WAV is keyed by its full URL, so a player given that URL finds its length
		// and tags.
		for (File file : new File("stubs/server/files").listFiles()) {
			if (file.getName().endsWith(".wav")) {
				describe(DataSource.toDataSource(SERVER + file.getName()), Files.readAllBytes(file.toPath()));
			}
		}
		// The live stream: no end within any run, and no length.
		MediaInfo live = new MediaInfo(Integer.MAX_VALUE, 0);
		// -1 is the duration the service then reports for the stream.
		live.duration = -1;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "stream"), live);

		// The binder comes from calling onBind on the instance kept in services, so binding and
		// start delivery reach the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound),
				service(bound).onBind(new Intent(app, bound)));
	}

	/** The running service of that class, created on first use. */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return type.cast(service);
	}

	/**
	 * Runs the app until it waits: its loopers, and each intent it started, delivered to its
	 * service. Robolectric lists bind intents among the started ones, so a service also gets its
	 * bind intent as a start.
	 */
	void run() throws ClassNotFoundException {
		// Loopers are idled repeatedly because handling work can post more. The next start intent
		// is taken only once the main looper is idle, and run returns when none remain.
		while (true) {
			do {
				for (Looper looper : ShadowLooper.getAllLoopers()) {
					shadowOf(looper).idle();
				}
			} while (!shadowOf(Looper.getMainLooper()).isIdle());
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(type).onStartCommand(intent, 0, ++startId);
		}
	}

	/** Registers a WAV file's length with the player and its INAM/IART/IPRD/ICRD tags with the
	 *  metadata retriever. */
	private static void describe(DataSource source, byte[] wav) {
		ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		int byteRate = 0;
		int dataSize = 0;
		// Chunks begin at 12, past the RIFF header and WAVE form type. The loop stops when fewer
		// than 8 header bytes remain.
		for (int chunk = 12; chunk + 8 <= wav.length; chunk = next(bytes, chunk)) {
			String id = new String(wav, chunk, 4, StandardCharsets.US_ASCII);
			if (id.equals("fmt ")) {
				// Byte rate sits 8 bytes into the fmt body, after format, channels and sample
				// rate.
				byteRate = bytes.getInt(chunk + 16);
			} else if (id.equals("data")) {
				dataSize = bytes.getInt(chunk + 4);
			} else if (id.equals("LIST") && new String(wav, chunk + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
				// INFO subchunks run from after the LIST header and form type to the LIST chunk's
				// padded end.
				for (int tag = chunk + 12; tag < next(bytes, chunk); tag = next(bytes, tag)) {
					int key = metadataKey(new String(wav, tag, 4, StandardCharsets.US_ASCII));
					if (key >= 0) {
						String text = new String(wav, tag + 8, bytes.getInt(tag + 4), StandardCharsets.UTF_8);
						// Tag sizes can include trailing NUL bytes, which are stripped from the
						// text.
						ShadowMediaMetadataRetriever.addMetadata(source, key, text.replace("\0", ""));
					}
				}
			}
		}
		// Length in ms is data bytes over bytes per second, e.g. 88200 bytes at 44100 bytes/s
		// gives 2000 ms. The long multiply keeps large files from overflowing int.
		ShadowMediaPlayer.addMediaInfo(source, new MediaInfo((int) (dataSize * 1000L / byteRate), 0));
	}

	/** Where the RIFF chunk after the one at offset begins (chunks are padded to even sizes). */
	private static int next(ByteBuffer bytes, int offset) {
		// Example: a chunk at 36 with size 5 takes 8 header bytes plus 6 padded bytes, so the next
		// one starts at 50.
		return offset + 8 + ((bytes.getInt(offset + 4) + 1) & ~1);
	}

	private static int metadataKey(String tag) {
		switch (tag) {
			case "INAM":
				return MediaMetadataRetriever.METADATA_KEY_TITLE;
			case "IART":
				return MediaMetadataRetriever.METADATA_KEY_ARTIST;
			case "IPRD":
				return MediaMetadataRetriever.METADATA_KEY_ALBUM;
			case "ICRD":
				return MediaMetadataRetriever.METADATA_KEY_YEAR;
			default:
				return -1;
		}
	}
}
