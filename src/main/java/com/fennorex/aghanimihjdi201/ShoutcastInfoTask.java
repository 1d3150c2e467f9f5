/*
 * Runs on a worker thread. It builds the status-page URL from the stream URL, fetches it with a
 * browser User-Agent, reads the whole body and parses it. The stream URL and error code are set
 * during doInBackground and read by onPostExecute on the main thread. onPostExecute reports the
 * error, then passes the result, or null, to the callback.
 */
package com.fennorex.aghanimihjdi201;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** <p>Reads a live stream's status from its server's status page, /7.html on the stream's host
 *  and port, whose body is <code>currentListeners,online,peak,max,unique,bitrate,songTitle</code>.
 */
public class ShoutcastInfoTask extends TrackInfoLoader<String, ShoutcastInfo> {

	/** The page is not a status page. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server could not be reached. */
	static final int ERROR_CONNECTION = -2;
	/** The server has no status page: it answered with an HTTP error. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	/** <p>Receives the result on the main thread. On a failure onShoutcastError comes first,
	 *  with the stream's URL and one of the error codes; then onShoutcastInfo, with null.
	 *  The screens remember the URL on ERROR_NOT_STATUS_PAGE and ERROR_NO_STATUS_PAGE and do not
	 *  ask that server again.
	 */
	public interface PlaylistCallback {
		void onShoutcastInfo(ShoutcastInfo info);
		void onShoutcastError(String url, int code);
	}

	private final PlaylistCallback callback;
	/**
	 * streamUrl and error are written in doInBackground and read in onPostExecute; error means
	 * something only when the result is null.
	 */
	private String streamUrl;
	private int error;

	public ShoutcastInfoTask(PlaylistCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		HttpURLConnection connection = null;
		try {
			URL url = new URL(streamUrl);
			// Only the protocol, host and port of the stream URL are kept, so a stream on port
			// 8000 at path /live gives /7.html on port 8000. A URL without a port has port -1, and
			// the new URL then uses the protocol's default port.
			connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// Stream servers send the status page to browsers only; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// getResponseCode throws IOException when the server cannot be reached, which maps to
			// ERROR_CONNECTION. Any answer other than 200 means there is no status page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_NO_STATUS_PAGE;
				return null;
			}
			ShoutcastInfo info = parse(read(connection.getInputStream()));
			if (info == null) {
				// A 200 answer whose body does not parse means the page is not a status page.
				error = ERROR_NOT_STATUS_PAGE;
			}
			return info;
		} catch (IOException e) {
			error = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// On failure the error callback runs first, then onShoutcastInfo with null, so the screen
		// has the code before it gets the empty result.
		if (info == null) {
			callback.onShoutcastError(streamUrl, error);
		}
		callback.onShoutcastInfo(info);
	}

	/**
	 * Reads the whole body into memory, decodes it as UTF-8 and closes the stream even when a read
	 * fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status in a status page's body; null when the page has none. */
	private static ShoutcastInfo parse(String page) {
		// Example: "<body>12,1,40,100,9,128,Artist, Song</body>" gives 12 current listeners,
		// online 1, peak 40, max 100, 9 unique, bitrate 128 and the title "Artist, Song".
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// A missing </body> gives end -1, which is below start, so the page is rejected.
		if (start < 0 || end < start) {
			return null;
		}
		// The song title comes last and may hold commas.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			// Spaces around the numbers are trimmed; any field that is not a whole number rejects
			// the page.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is kept as sent, without trimming.
		info.songTitle = fields[6];
		return info;
	}
}
