/*
 * IntentService that serializes the items map of the AudioCacheMap passed as a parcelable extra
 * into the app-private file named by EXTRA_FILENAME, replacing its contents. The reply starts as
 * ERROR and becomes SAVED only after writeObject returns, so an IOException leaves it as ERROR.
 * Either way, the reply carries the file name and goes only to this app's package.
 */
package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** <p>Writes the audio cache it is given to the named private file, then broadcasts SAVED or
 *  ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String EXTRA_FILENAME = "com.fennorex.aghanimihjdi201.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.fennorex.aghanimihjdi201.extra.AUDIO_CACHE";
	public static final String BROADCAST_SAVED = "com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.fennorex.aghanimihjdi201.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		Intent broadcast = new Intent(BROADCAST_ERROR);
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			// Only the HashMap is written, which is the form AudioCacheLoader reads back.
			out.writeObject(cache.items);
			broadcast.setAction(BROADCAST_SAVED);
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast.setPackage(getPackageName());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
