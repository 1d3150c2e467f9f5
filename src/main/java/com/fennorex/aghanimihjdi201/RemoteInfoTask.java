/*
 * Fetches a remote track's tags on a worker thread with MediaMetadataRetriever. It hands the
 * TrackMetadata, or null, to the listener given at construction.
 */
package com.fennorex.aghanimihjdi201;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** <p>Reads the tags of a remote track, given its URL. */
public class RemoteInfoTask extends TrackInfoLoader<String, TrackMetadata> {

	private final MetadataListener listener;

	public RemoteInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map selects the form of setDataSource that takes a URL and request
			// headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException for a source it cannot open, and that
			// becomes a null result.
			return null;
		} finally {
			try {
				// The retriever is released on both the success and the failure path.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
