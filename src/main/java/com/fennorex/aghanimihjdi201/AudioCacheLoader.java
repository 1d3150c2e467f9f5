/*
 * IntentService that, for each request, deserializes the URL-to-CacheItem map from the app-private
 * file named in EXTRA_FILENAME, wraps it in an AudioCacheMap and broadcasts it within the app
 * package. The broadcast starts as ERROR and becomes LOADED only after the map has been read. An
 * IOException or ClassNotFoundException therefore leaves it as ERROR, with no cache extra.
 */
package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/** <p>Reads the audio cache from the named private file and broadcasts it with LOADED, or ERROR
 *  (a missing or unreadable file); both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

	public static final String EXTRA_FILENAME = "com.fennorex.aghanimihjdi201.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.fennorex.aghanimihjdi201.extra.AUDIO_CACHE";
	public static final String BROADCAST_LOADED = "com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.fennorex.aghanimihjdi201.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
			// AudioCacheService takes the map from LOADED as its cache, so LOADED always has one.
			broadcast.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
			broadcast.setAction(BROADCAST_LOADED);
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Setting the package and the default category limits delivery to this app's receivers
		// whose filters include that category.
		broadcast.setPackage(getPackageName());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
