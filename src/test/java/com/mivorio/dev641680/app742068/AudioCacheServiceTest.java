/*
 * Runs AudioCacheService under Robolectric against a StationServer that serves files from a
 * temporary folder. Commands go in through ServiceController.startCommand. The recorder turns the
 * service's local broadcasts into short strings in seen, and on the first FileDownloader PROGRESS
 * broadcast it captures the download notification. Tests wait for a marker in seen, then check the
 * order of broadcasts, the cache state, the files on disk and the notification.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowNotification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev641680.app742068.";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public final Host host = new Host();
	/** The service's broadcasts in order: an action's last word, or "status:" and the new state. */
	private final List<String> seen = new ArrayList<>();
	/**
	 * Captured once, at the first PROGRESS broadcast, so assertions read the notification as it
	 * stood then. For a 3 MiB file the test expects 2 MiB of progress.
	 */
	private ShadowNotification progressShown;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps the action's last dotted word. For example,
			// "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
			String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			if (action.equals("PROGRESS")) {
				if (progressShown == null) {
					NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
					progressShown = shadowOf(shadowOf(manager).getNotification(R.id.audio_download_notification));
				}
			} else {
				// Records STATUS_CHANGE as "status:" plus the state extra, e.g. "status:QUEUED".
				// Other actions are recorded by their word alone.
				seen.add(action.equals("STATUS_CHANGE") ? "status:" + intent.getStringExtra(P + "extra.STATUS") : action);
			}
		}
	};
	private StationServer station;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Started with port 0. The tests build every URL from station.getPort().
		station = StationServer.start(0, folder.getRoot());
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		// Also listens to FileDownloader's PROGRESS broadcast, which only drives the notification
		// capture above.
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so CATEGORY_DEFAULT is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		controller.destroy();
		station.stop();
	}

	@Test
	public void downloadsIntoTheCacheThenPlays() throws Exception {
		// 3 << 20 is 3,145,728 bytes. served sets the last byte to 7, so a truncated copy would
		// not equal the source.
		byte[] data = served("song.mp3", 3 << 20);
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), 0);

		send(download(url("song.mp3")).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

		assertTrue(host.await(() -> seen.contains("DOWNLOADED"), 10000));
		// Checks the order in which these entries first appear. Repeats and entries not listed are
		// ignored.
		assertSeen("status:QUEUED", "status:DOWNLOADING", "DOWNLOADING", "status:DOWNLOADED", "DOWNLOADED");
		assertEquals(cache.getString(R.string.status_downloading), progressShown.getContentTitle());
		assertEquals(3 << 20, progressShown.getMax());
		assertEquals(2 << 20, progressShown.getProgress());
		File file = new File(cache.getFilePath(url("song.mp3")));
		// The downloaded file must land in the app's cache directory under audio_cache.
		assertEquals(new File(host.app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isDownloaded(url("song.mp3")));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(sent -> "PLAY".equals(sent.getAction())));
	}

	@Test
	public void cachedItemIsNotDownloadedAgain() throws Exception {
		downloaded("song.mp3");
		// Cleared so that seen holds only the second request's broadcasts.
		seen.clear();

		send(download(url("song.mp3")));

		host.settle();
		// A cached URI gives READY and ALREADY_IN_CACHE and nothing more, and the service leaves
		// the foreground.
		assertEquals(Arrays.asList("status:READY", "ALREADY_IN_CACHE"), seen);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File file = downloaded("song.mp3");

		send(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url("song.mp3")));

		assertTrue(host.await(() -> seen.contains("DELETED"), 15000));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url("song.mp3")));
	}

	@Test
	public void cancelMarksTheRunningDownloadCancelled() {
		// The endless stream keeps the download running, so the cancel always lands mid-transfer.
		String uri = "http://127.0.0.1:" + station.getPort() + "/stream/endless";
		send(download(uri));
		assertTrue(host.await(() -> seen.contains("DOWNLOADING"), 10000));

		cache.cancelDownload(uri);

		assertTrue(host.await(() -> seen.contains("status:CANCELLED"), 15000));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		// ends the endless stream, so that the downloader's last replies arrive within this test
		File partial = new File(cache.getFilePath(uri));
		station.stop();
		host.await(() -> !partial.exists(), 10000);
		// A condition that never holds makes await run to its limit, which gives late broadcasts
		// time to arrive.
		host.await(() -> false, 200);
	}

	@Test
	public void pageInsteadOfAudioIsAnError() throws Exception {
		// A 100-byte .html file is served where audio is expected. The item must end in ERROR and
		// leave no file behind.
		served("page.html", 100);

		send(download(url("page.html")));

		assertTrue(host.await(() -> seen.contains("ERROR"), 10000));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url("page.html")).state);
		assertFalse(new File(cache.getFilePath(url("page.html"))).exists());
	}

	@Test
	public void savesTheIndexAndLoadsItBack() {
		cache.selectCache("index.dat");
		// No index file exists yet, so selecting it reports ERROR before anything is saved.
		assertTrue(host.await(() -> seen.contains("ERROR"), 15000)); // nothing saved yet: no such file
		// Creates an entry with progress 42. The save and the later load must carry that value
		// through.
		cache.updateProgress("http://host/a.mp3", 42);

		send(new Intent(P + "AudioCache.action.SAVE_CACHE"));

		assertTrue(host.await(() -> seen.contains("SAVED"), 15000));
		assertTrue(host.app.getFileStreamPath("index.dat").exists());

		send(new Intent(P + "AudioCache.action.LOAD_CACHE"));

		assertTrue(host.await(() -> seen.contains("LOADED"), 15000));
		assertEquals(42, cache.getCacheItem("http://host/a.mp3").progress);
	}

	@Test
	public void screenCacheIsMergedIntoTheIndex() throws Exception {
		// A screen's own cache file. After the merge it must be deleted and its item must appear
		// in the selected index.
		File screenCache = host.app.getFileStreamPath("Radio209723_cache.dat");
		Files.write(screenCache.toPath(), ("{\"items\":[{\"key\":\"http://host/a.mp3\",\"saved\":true,"
				+ "\"state\":\"DOWNLOADED\",\"fileName\":\"a.mp3\",\"progress\":0}]}").getBytes(StandardCharsets.UTF_8));

		// as a screen does once bound
		cache.selectCache("audio_cache.dat");
		cache.mergeCache("Radio209723_cache.dat");

		assertTrue(host.await(() -> seen.contains("LOADED") && !screenCache.exists(), 15000));
		assertTrue(cache.isDownloaded("http://host/a.mp3"));
		assertEquals("a.mp3", cache.getFileName("http://host/a.mp3"));
	}

	/**
	 * All zeros except the last byte, which is set to 7.
	 */
	private byte[] served(String name, int size) throws Exception {
		byte[] data = new byte[size];
		data[size - 1] = 7;
		Files.write(new File(folder.getRoot(), name).toPath(), data);
		return data;
	}

	private File downloaded(String name) throws Exception {
		served(name, 1000);
		send(download(url(name)));
		assertTrue(host.await(() -> seen.contains("DOWNLOADED"), 10000));
		return new File(cache.getFilePath(url(name)));
	}

	private String url(String name) {
		return "http://127.0.0.1:" + station.getPort() + "/files/" + name;
	}

	private Intent download(String uri) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
	}

	private void send(Intent intent) {
		// Each command gets a higher startId, as the system gives each new start of a service.
		controller.withIntent(intent.setClass(host.app, AudioCacheService.class)).startCommand(0, ++startId);
	}

	private void assertSeen(String... expected) {
		List<String> list = Arrays.asList(expected);
		// For example, seen [status:QUEUED, status:DOWNLOADING, DOWNLOADING, DOWNLOADING,
		// status:DOWNLOADED, DOWNLOADED] reduces to exactly the expected five entries.
		assertEquals(list, seen.stream().filter(list::contains).distinct().collect(Collectors.toList()));
	}
}
