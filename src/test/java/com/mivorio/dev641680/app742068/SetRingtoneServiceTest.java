/*
 * Robolectric tests start SetRingtoneService with an audio item, a null folder and a sound type,
 * then wait for the service's answer broadcast. A minimal media store, registered under
 * MediaStore.AUTHORITY, records each insert and serves files from the cache directory, so the test
 * can read back the bytes stored behind the new default sound. In one test a local server serves a
 * three-byte track and the service must answer RINGTONE_SET; in the other the track is missing,
 * and the service must answer ERROR and leave no default alarm.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends SetRingtoneService the intent a screen's context menu sends and listens for its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Each extra and answer action is this prefix followed by a name.
	 */
	private static final String PREFIX = "com.mivorio.dev641680.app742068.SetRingtoneService.";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public final Host host = new Host();
	private List<String> answers;

	@Before
	public void setUp() {
		// The provider is registered before each test so that the service's media-store calls
		// reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Listening starts before any service runs, so neither answer action can be missed.
		answers = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	}

	private void setSound(String uri, int soundType) {
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bell", null, AudioItem.TrackType.FILE))
				.putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
				.putExtra(PREFIX + "RINGTONE_TYPE", soundType));
		// The wait's result is not asserted; a timeout shows up later as an empty answers list
		// that fails the equality checks.
		host.await(() -> !answers.isEmpty(), 15000);
	}

	@Test
	public void setsADownloadableTrackAsTheNotificationSound() throws IOException {
		File files = folder.newFolder();
		// Three known bytes let the test compare exactly what ended up in the media store.
		Files.write(new File(files, "bell.mp3").toPath(), new byte[] {1, 2, 3});
		StationServer station = StationServer.start(0, files);
		try {
			setSound("http://127.0.0.1:" + station.getPort() + "/files/bell.mp3", RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// setSound has already waited for the answer, so the fetch is over when the server
			// stops.
			station.stop();
		}

		// The list must hold exactly one answer, the success action, and no error.
		assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), answers);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		// The default URI resolves through the provider's openFile to the cache file the service
		// wrote.
		try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}
	}

	@Test
	public void aTrackThatCannotBeFetchedIsAnError() {
		// The shared station serves nothing under this name, so the download fails.
		setSound("http://127.0.0.1:" + StationServer.PORT + "/files/missing.mp3", RingtoneManager.TYPE_ALARM);

		assertEquals(Arrays.asList(PREFIX + "ERROR"), answers);
		// A failed fetch leaves the default alarm sound unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/**
	 * The device's media store as far as the service uses it: a row of values and a file per entry.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Row n of the list holds the values for id n + 1, so ids start at 1.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the list size after the add, so the first insert returns id 1 and the
			// second returns id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// The id is turned back into a list index by subtracting 1; an id that was never
			// inserted throws IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Each entry's file is the cache file "media" plus its id, such as media1; a write
			// mode such as "w" creates the file.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri)),
					ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// No query returns any rows, and update and delete below change nothing.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
