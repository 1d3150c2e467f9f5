/*
 * Background task that reads a track's tags from an asset file descriptor and hands the result, or
 * null on failure, to the listener on completion. It releases the retriever and closes the
 * descriptor in a finally block.
 */
package com.fennorex.aghanimihjdi201;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** <p>Reads the tags of an asset track, given its opened file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {

	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor passed in is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// A source the retriever rejects yields null, which the shown listeners turn into
			// blank artist, album and year.
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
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
