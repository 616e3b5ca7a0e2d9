/*
 * Tests the FileDownloader service directly. It is started with intents through ServiceController,
 * and every broadcast it sends is kept in seen as an intent. actions() picks out one broadcast
 * kind in order. A StationServer serves a "served" folder and an endless stream, so progress,
 * target naming, missing parameters and cancel can each be checked.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String P = "com.mivorio.dev641680.app742068.";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public final Host host = new Host();
	private final List<Intent> seen = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seen.add(intent);
		}
	};
	private StationServer station;
	private ServiceController<FileDownloader> downloader;
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Files are served from their own "served" folder, so download targets in the temporary
		// root never collide with the sources.
		station = StationServer.start(0, folder.newFolder("served"));
		downloader = Robolectric.buildService(FileDownloader.class).create();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		station.stop();
	}

	@Test
	public void downloadsTheFileReportingProgress() throws Exception {
		// 3 MiB with the last byte set. The test expects two PROGRESS broadcasts, at 2 MiB and at
		// 3 MiB, with a total of 3 MiB.
		byte[] data = new byte[3 << 20];
		data[data.length - 1] = 7;
		Files.write(new File(folder.getRoot(), "served/song.mp3").toPath(), data);
		File to = new File(folder.getRoot(), "song.mp3");

		start(download(url("/files/song.mp3"), to.getPath()));

		assertTrue(host.await(() -> !actions("DOWNLOADED").isEmpty(), 10000));
		assertEquals(1, actions("DOWNLOADING").size());
		List<Intent> progress = actions("PROGRESS");
		assertEquals(2, progress.size());
		assertEquals(2 << 20, progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(3 << 20, progress.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(3 << 20, progress.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(to.getAbsolutePath(), actions("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(data, Files.readAllBytes(to.toPath()));

		// into a folder, the file takes its name from the URI
		File into = folder.newFolder("music");
		start(download(url("/files/song.mp3"), into.getPath()));
		assertTrue(host.await(() -> actions("DOWNLOADED").size() == 2, 10000));
		assertEquals(new File(into, "song.mp3").getAbsolutePath(), actions("DOWNLOADED").get(1).getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void requestWithoutTargetIsAnError() {
		// A null TO_PATH must give ERROR with the invalid-parameters text, and no DOWNLOADING
		// broadcast.
		Intent intent = download(url("/files/song.mp3"), null);

		start(intent);

		assertTrue(host.await(() -> !actions("ERROR").isEmpty(), 15000));
		assertEquals(host.app.getString(R.string.error_invalid_parameters),
				actions("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(actions("DOWNLOADING").isEmpty());
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		String uri = url("/stream/endless");
		File to = new File(folder.getRoot(), "endless.mp3");
		start(download(uri, to.getPath()));
		// Waits until bytes are on disk, so the cancel hits a transfer already in progress.
		assertTrue(host.await(() -> to.length() > 0, 10000));

		start(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri));

		host.settle();
		assertEquals(uri, actions("CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
		// the stream ends: the cancelled download keeps nothing, is not reported downloaded, and its
		// cancel is told once and is no download of its own
		station.stop();
		workerDone();
		assertFalse(to.exists());
		assertTrue(actions("DOWNLOADED").isEmpty());
		assertEquals(1, actions("CANCELLED").size());
		String invalid = host.app.getString(R.string.error_invalid_parameters);
		// The cancel request must not be handled as a download of its own, which would fail for
		// lacking a target.
		assertTrue(actions("ERROR").stream().noneMatch(error -> invalid.equals(error.getStringExtra(P + "extra.ERROR_MESSAGE"))));
	}

	@Test
	public void cancelWithoutExtrasStopsTheCurrentDownload() {
		String uri = url("/stream/endless");
		File to = new File(folder.getRoot(), "endless.mp3");
		start(download(uri, to.getPath()));
		assertTrue(host.await(() -> to.length() > 0, 10000));

		// With no FROM_URI, the download in progress is cancelled. The report names its URI.
		start(new Intent(P + "FileDownloader.action.CANCEL"));

		host.settle();
		assertEquals(uri, actions("CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + station.getPort() + path;
	}

	private Intent download(String uri, String toPath) {
		return new Intent(host.app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.TO_PATH", toPath)
				.putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
	}

	private void start(Intent intent) {
		// A rising startId for each start, as the system gives each new start of a service.
		downloader.withIntent(intent).startCommand(0, ++startId);
	}

	/** Waits until the downloader's worker has handled all it was given, and delivers its broadcasts. */
	private void workerDone() {
		// An IntentService names its worker thread "IntentService[" plus its name "]". Idling that
		// thread's looper runs every queued intent, and settle then delivers the broadcasts.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("IntentService[FileDownloader]")) {
				shadowOf(((HandlerThread) thread).getLooper()).idle();
			}
		}
		host.settle();
	}

	private List<Intent> actions(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : seen) {
			// Matches the full action string, so only FileDownloader broadcasts of exactly that
			// kind are returned.
			if (intent.getAction().equals(P + "FileDownloader.broadcast." + action)) {
				found.add(intent);
			}
		}
		return found;
	}
}
