/*
 * Handles one request at a time on the service's worker thread. It opens the track and adds a
 * media-store row whose flags and folder match the sound type. It then streams the bytes into that
 * row and sets the row's URI as the system default for that type. Exactly one broadcast,
 * RINGTONE_SET or ERROR, follows each request.
 */
package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** <p>Sets a track as the default ringtone, notification or alarm sound. It copies the track (an
 *  asset from its playlist's folder, or a remote file) into the shared folder for that kind of
 *  sound through the media store, and makes the copy the default. It broadcasts RINGTONE_SET
 *  when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.fennorex.aghanimihjdi201.SetRingtoneService.AUDIO_FOLDER";
	/** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String RINGTONE_TYPE = "com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.fennorex.aghanimihjdi201.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.fennorex.aghanimihjdi201.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A request without RINGTONE_TYPE sets the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Any type other than notification or alarm goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the URI's last path segment: a URI ending in /tones/bell.mp3 gives
		// "bell.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		String action = ERROR;
		// An asset is opened under its folder: folder "audio" and uri "bell.mp3" give
		// "audio/bell.mp3". With a null or empty folder, the uri is used as it is.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Exactly one of the three flags is true for each of the three known types.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// On Q and later the media store places the file by RELATIVE_PATH. Before that, the
			// row names an absolute path, and its folder is made first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File shared = Environment.getExternalStoragePublicDirectory(directory);
				shared.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A failed insert leaves the action at ERROR, so nothing is copied and ERROR is
			// broadcast.
			if (uri != null) {
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				// The default is set only after the whole copy has been written.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException while opening or copying also ends here, with ERROR.
		sendBroadcast(new Intent(action));
	}
}
