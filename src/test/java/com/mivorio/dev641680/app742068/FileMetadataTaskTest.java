/*
 * Checks that FileMetadataTask reads a file's title, artist, album and year and hands them to its
 * TrackInfoCallback, and that the callback still fires, with null info, when reading fails.
 * Robolectric's shadow retriever is given per-path tags or an exception before the task runs. The
 * read helper waits for the task and then drains the main looper, so the callback has run before
 * any assertion.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {
	private static final String PATH = "/sdcard/Music/song.mp3";

	@Test
	public void tagsOfAFileAreRead() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		PlaylistInfo info = read(PATH).info;

		assertEquals("Song", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void fileThatCannotBeReadStillCallsBackWithNoInfo() throws Exception {
		// The shadow throws this for this path's data source, so the task's read fails and the
		// test expects a call with null info rather than no call.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PATH), new IllegalArgumentException("not audio"));

		Result result = read(PATH);

		assertTrue(result.called);
		assertNull(result.info);
	}

	private static Result read(String path) throws Exception {
		Result result = new Result();
		// get blocks for up to 15 seconds; a timeout throws TimeoutException and errors the test.
		new FileMetadataTask(result).execute(path).get(15, TimeUnit.SECONDS);
		// The callback result is posted to the main looper, so only after idling it are called and
		// info set.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static final class Result implements TrackInfoCallback {
		boolean called;
		PlaylistInfo info;

		@Override
		public void onTrackInfoLoaded(PlaylistInfo info) {
			called = true;
			this.info = info;
		}
	}
}
