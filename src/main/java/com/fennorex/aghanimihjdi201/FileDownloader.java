/*
 * Runs each download request on the service's single worker thread, in the order they arrive.
 * Cancel requests are caught on the main thread and shared with the worker through cancelUri. A
 * download opens the connection, rejects listed MIME types and announces DOWNLOADING once the body
 * is readable. It then copies the body in 8 KB chunks and ends with exactly one final broadcast.
 * All broadcasts go only to receivers in this app's package.
 */
package com.fennorex.aghanimihjdi201;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** <p>Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and broadcasts DOWNLOADING,
 *  then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.fennorex.aghanimihjdi201.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.fennorex.aghanimihjdi201.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.fennorex.aghanimihjdi201.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.fennorex.aghanimihjdi201.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.fennorex.aghanimihjdi201.extra.AUTOPLAY";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fennorex.aghanimihjdi201.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.fennorex.aghanimihjdi201.extra.ERROR_MESSAGE";
	public static final String BROADCAST_DOWNLOADING = "com.fennorex.aghanimihjdi201.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.fennorex.aghanimihjdi201.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.fennorex.aghanimihjdi201.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.fennorex.aghanimihjdi201.FileDownloader.broadcast.ERROR";

	/** The URL to stop, set on the main thread and read by the download loop on the worker. */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken here, on the main thread: queued behind the running download, it would
		// reach onHandleIntent only after that download ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Only one cancel is held at a time: a second CANCEL replaces the URL of the first.
			cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
		}
		// The cancel intent is still passed on, and so is also queued; onHandleIntent then drops
		// it at once.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		// The final broadcast starts as ERROR, so any IOException below, from the URL, the
		// connection or the file, ends in an ERROR broadcast. Only the cancel and success paths
		// change its action.
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_FROM_URI, from);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			// The type without its parameters ("text/html; charset=utf-8" is text/html).
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			// Matching is exact and case-sensitive, so "Text/HTML" does not match "text/html". A
			// missing content type is compared as the string "null", from String.valueOf.
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException("Unacceptable content type " + type + " from " + from);
			}
			// HttpURLConnection throws an IOException here for an HTTP error status such as 404,
			// so such a response never produces DOWNLOADING.
			InputStream in = connection.getInputStream();
			send(new Intent(BROADCAST_DOWNLOADING).putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to));
			boolean cancelled = false;
			// If the target file cannot be opened, the IOException comes after DOWNLOADING has
			// been sent, and ERROR follows it.
			try (OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[8192];
				int count;
				// cancelUri is checked after each read, so the chunk in hand when the cancel is
				// seen is not written and nothing more is read.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					cancelled = from.equals(cancelUri);
					if (!cancelled) {
						out.write(buffer, 0, count);
					}
				}
			}
			if (cancelled) {
				// Clearing the cancel lets a later request for the same URL download normally.
				cancelUri = null;
				// The partial file is removed so no truncated file is left at TO_PATH.
				new File(to).delete();
				broadcast.setAction(BROADCAST_CANCELLED);
			} else {
				broadcast.setAction(BROADCAST_DOWNLOADED);
				broadcast.putExtra(EXTRA_TO_PATH, to);
				// AUTOPLAY is passed through from the request, and is false when the request did
				// not give it.
				broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		} finally {
			if (connection != null) {
				// Runs on every path: success, cancel or error.
				connection.disconnect();
			}
		}
		// Sent once per download intent, after the connection is closed.
		send(broadcast);
	}

	private void send(Intent broadcast) {
		// Receivers get these only if they are in this package and their filters list
		// CATEGORY_DEFAULT, since a broadcast's categories must all appear in the filter.
		broadcast.setPackage(getPackageName());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
