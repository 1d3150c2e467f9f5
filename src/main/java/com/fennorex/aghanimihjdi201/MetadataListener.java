/*
 * Single-method callback through which tag reads, such as RemoteInfoTask, deliver their result.
 */
package com.fennorex.aghanimihjdi201;

/** <p>Receives a track's tags on the main thread; null when it has none or they could not be
 *  read.
 */
public interface MetadataListener {
	void onMetadata(TrackMetadata metadata);
}
