/*
 * Checks Playlist on its own: which track-type arrays need expanding, how playlist entries are
 * fetched and expanded or left as they are when the fetch fails, and how the current index moves
 * through the tracks and stays in range.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void onlyPlaylistEntriesNeedExpanding() {
		assertTrue(Playlist.isExpandable(context, R.array.Radio209723_track_types, R.array.Radio209723_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Radio209724_track_types, R.array.Radio209724_track_files));
	}

	@Test
	public void playlistThatCannotBeFetchedStaysAsItsEntry() {
		// The station must be up for the .pls on port 8721 to be fetched; nothing answers on port
		// 8729, the entry the test names Refused.
		Host.startStation();
		Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
				new String[] {"http://127.0.0.1:8729/x.pls", "http://127.0.0.1:8721/files/none.m3u", "http://127.0.0.1:8721/jazz.pls"},
				new String[] {"Refused", "Missing", "Jazz"}, new String[] {"", "", ""},
				new String[] {"playlist", "Playlist", "PLAYLIST"}).build();

		// Three entries become four: the two that fail stay as one playlist entry each, and the
		// jazz playlist becomes two streams, the second at index 3. Each of the three spellings of
		// the type counts as a playlist.
		assertEquals(4, playlist.size());
		assertEquals("http://127.0.0.1:8729/x.pls", playlist.getItem(0).uri);
		assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(0).source);
		assertEquals("Missing", playlist.getItem(1).title);
		assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(1).source);
		assertEquals("http://127.0.0.1:8721/stream/jazz2", playlist.getItem(3).uri);
	}

	@Test
	public void cursorStaysWithinTheTracks() {
		Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {"a", "b", "c"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		assertEquals("c", playlist.getItemPath(2));
		// 3 is past the last index of three tracks, so the index becomes -1 and there is no
		// current item.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isCurrentIndex(-1));

		// From -1, previous wraps to the last track, 2; a manual advance from 2 wraps to 0, and
		// previous from 0 goes back to 2. With ONE_TRACK an automatic advance stays on 2, and with
		// OFF it runs past the end to -1.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());
	}
}
