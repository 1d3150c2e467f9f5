/*
 * Checks Playlist's own rules on a fixed three-track list made of an asset, a remote file and a
 * live stream. It covers how advance and previous move the current index under each repeat mode,
 * how shuffle visits the tracks, lookups by item, URI and index, which screens' resource arrays
 * make an expandable list, and that a remote playlist that cannot be fetched makes the expander
 * build nothing. Only the last two tests use Robolectric's resources and the stub server; the rest
 * work on the playlist in memory.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The rules of a playlist that the screens and the player rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Returns a new list on each call, so one test's changes to it never reach another; valid
	 * indexes are 0 to 2.
	 */
	private static Playlist three() {
		return new Playlist("id", "name", Arrays.asList(
				new AudioItem("morning.wav", "Morning", "", MediaSource.ASSET),
				new AudioItem("http://localhost:8765/remote.wav", "Remote", "", MediaSource.FILE),
				new AudioItem("http://localhost:8765/stream", "Radio", "", MediaSource.STREAM)));
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist p = three();
		// With repeat OFF, finishing the last track leaves no current track, index -1. A manual
		// skip from the last track wraps to 0 instead.
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals("OFF ends the list", -1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals("next always wraps", 0, p.getCurrentIndex());

		// ONE_TRACK keeps index 0 when a track ends, but a manual advance still moves on to 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		// ALL_TRACKS wraps from 2 to 0 when a track ends, and previous from 0 goes back to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.END_OF_TRACK);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals("previous wraps to the last", 2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceAndKeepsTheListOrder() {
		Playlist p = three();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling with track 1 current keeps it current and leaves list positions as they were:
		// item 1 is still Remote, and only the play order changes.
		p.setCurrentIndex(1);
		p.shuffle();
		assertEquals(1, p.getCurrentIndex());
		assertEquals("Remote", p.getItem(1).title);
		Set<Integer> played = new HashSet<>();
		// Three manual advances must visit three different indexes and come back to 1, so the
		// shuffled order is one full cycle through the list.
		for (int i = 0; i < p.size(); i++) {
			played.add(p.getCurrentIndex());
			p.advance(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(3, played.size());
		assertEquals("a full round comes back to the start", 1, p.getCurrentIndex());
	}

	@Test
	public void lookupsFindTracksByItemUriAndIndex() {
		Playlist p = three();
		// indexOf compares more than the URI: the same stream under another title is not found.
		assertEquals(2, p.indexOf(new AudioItem("http://localhost:8765/stream", "Radio", "", MediaSource.STREAM)));
		assertEquals(-1, p.indexOf(new AudioItem("http://localhost:8765/stream", "Other", "", MediaSource.STREAM)));
		assertEquals(1, p.indexOfUri("http://localhost:8765/remote.wav"));
		assertEquals(-1, p.indexOfUri("evening.wav"));
		assertEquals("morning.wav", p.getUri(0));
		// getUri one past the end returns null instead of throwing.
		assertNull(p.getUri(3));
		assertFalse(p.isValidIndex(-1));
		// On a new list, index 0 counts as current.
		assertTrue(p.isCurrentIndex(0));
		assertTrue(p.matches(three()));
		// hasSameTracks is false against a list that holds only the first of the three items.
		assertFalse(p.hasSameTracks(new Playlist("id", "name", Arrays.asList(p.getItem(0)))));
	}

	@Test
	public void onlyTheScreensWithARemotePlaylistAreExpandable() {
		Context context = RuntimeEnvironment.getApplication();
		// Only the first, third and fifth screens' arrays name a remote playlist; the first
		// argument to assertEquals puts the failing screen in the message.
		for (String screen : new String[] { "Audio174996", "Audio174997", "Audio174999", "Audio175000", "Audio175001", "Audio175002" }) {
			boolean expandable = Playlist.isExpandable(context, id(context, screen + "_track_types"), id(context, screen + "_track_files"));
			assertEquals(screen, Arrays.asList("Audio174996", "Audio174999", "Audio175001").contains(screen), expandable);
		}
	}

	@Test
	public void aRemotePlaylistThatCannotBeFetchedFailsTheExpansion() throws Exception {
		StubServer.start();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		String[] one = { "x" };
		// The stub server cannot supply this playlist, so the fetch fails and build returns null.
		// The one-element title, description and type arrays line up with the single file.
		assertNull(expander.expand(new String[] { "http://localhost:8765/missing.m3u" }, one, one, new String[] { "playlist" }).build());
	}

	private static int id(Context context, String array) {
		// Resource id of a named array; getIdentifier returns 0 when the screen has none.
		return context.getResources().getIdentifier(array, "array", context.getPackageName());
	}
}
