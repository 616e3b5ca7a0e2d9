package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The six playlist managers, started by intent as their screens start them; results are the local
 * broadcasts the screens receive.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PKG = "com.mivorio.dev641680.app742068";
	/**
	 * Every extra is keyed by this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = PKG + ".PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 ms, so a file saved moments earlier is well within this max age.
	 */
	private static final long ONE_DAY = 86400000L;
	/** Screen, the streams its arrays expand to, the first title when it comes from a playlist file. */
	private static final String[][] SCREENS = {
			{"Radio209721", "jazz1 jazz2 talk classics", "jazz 1"},
			{"Radio209722", "rock news chill", null},
			{"Radio209723", "rock1 rock2 folk sports", "rock 1"},
			{"Radio209724", "blues weather piano", null},
			{"Radio209725", "country blues folk", null},
			{"Shoutcastradio_1589828062_7d4c902095", "pop1 pop2 dance oldies", "pop 1"},
	};

	@Rule
	public final Host host = new Host();
	/**
	 * Broadcasts in arrival order; next removes from the head, so any left over are taken by a
	 * later next call or seen by an isEmpty check.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * This single receiver is registered once for each screen a test listens to, so one list
	 * gathers the broadcasts of all of them.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Test
	public void everyManagerExpandsItsStationsSavesThemAndLoadsThemFresh() throws Exception {
		for (String[] screen : SCREENS) {
			String name = screen[0];
			listen(name);
			// The manager's current playlist is seeded with an empty one under this screen's id;
			// the expansion is expected to replace it.
			setCurrent(name, new Playlist.PlaylistBuilder(PKG + "." + name, name + "/radio_playlist_0").build());

			start(expandIntent(name, name + "_track_files", name + "_track_types"));

			assertEquals(PKG + "." + name, next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			next("PLAYLIST_SAVED");
			Playlist expanded = current(name);
			StringBuilder streams = new StringBuilder();
			for (int i = 0; i < expanded.size(); i++) {
				assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(i).source);
				// Removing the station's stream prefix leaves short names to compare with the
				// second column of SCREENS, e.g. "jazz1 jazz2 talk classics".
				streams.append(i > 0 ? " " : "").append(expanded.getItem(i).uri.replace("http://127.0.0.1:8721/stream/", ""));
			}
			assertEquals(name, screen[1], streams.toString());
			String[] titles = host.app.getResources().getStringArray(array(name + "_track_titles"));
			// When the first entry came from a playlist file, its title is the one inside that
			// file (the third column, such as "jazz 1"); otherwise it is the first title in the
			// resource array.
			assertEquals(screen[2] != null ? screen[2] : titles[0], expanded.getItem(0).title);
			assertEquals(titles[titles.length - 1], expanded.getItem(expanded.size() - 1).title);

			// LOAD with a one-day max age reads the file the expansion just saved, so it is fresh
			// and must load.
			start(intent(name, "LOAD").putExtra(EXTRA + "FILENAME", name + "_playlist.json")
					.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));

			assertEquals(PKG + "." + name, next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			// The loaded playlist must be a new object that matches the expanded one, so it was
			// read from the file and not kept from memory.
			assertNotSame(expanded, current(name));
			assertTrue(name, current(name).matches(expanded));
		}
	}

	@Test
	public void savedPlaylistLoadsBackAsItWas() throws Exception {
		listen("Radio209722");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app).addTracks(host.app,
				R.array.Radio209722_track_files, R.array.Radio209722_track_titles,
				R.array.Radio209722_track_descriptions, R.array.Radio209722_track_types);
		builder.name = "Radio209722/radio_playlist_0";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.description = "Three stations";
		Playlist saved = builder.build();
		saved.setCurrentIndex(2);
		setCurrent("Radio209722", saved);

		start(intent("Radio209722", "SAVE").putExtra(EXTRA + "FILENAME", "Radio209722_playlist.json"));
		next("PLAYLIST_SAVED");
		// Clearing the current playlist first means a playlist present afterwards can only have
		// come from the file.
		setCurrent("Radio209722", null);
		// The manager's own createLoadIntent must build an intent that the manager accepts and
		// loads.
		start(Radio209722_PlaylistManager.createLoadIntent(host.app, "Radio209722_playlist.json"));
		next("PLAYLIST_LOADED");

		Playlist loaded = current("Radio209722");
		assertTrue(loaded.matches(saved));
		// Beyond matches, the track description, shuffle mode and playlist description are checked
		// one by one, so each of them must survive the file round trip.
		assertEquals(saved.getItem(1).description, loaded.getItem(1).description);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Three stations", loaded.description);
	}

	@Test
	public void loadOfAMissingOrUnreadableFileIsNotLoaded() throws Exception {
		listen("Radio209723");
		start(intent("Radio209723", "LOAD").putExtra(EXTRA + "FILENAME", "Radio209723_playlist.json"));
		// No file exists yet, so the status is NOT_FOUND; the file written next exists but holds
		// no playlist, so its status is ERROR_LOADING.
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		OutputStream out = host.app.openFileOutput("Radio209723_playlist.json", Context.MODE_PRIVATE);
		out.write("<html>not a playlist</html>".getBytes("UTF-8"));
		out.close();
		start(intent("Radio209723", "LOAD").putExtra(EXTRA + "FILENAME", "Radio209723_playlist.json"));
		assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadTellsFreshFromStaleByMaxAge() throws Exception {
		listen("Radio209723");
		setCurrent("Radio209723", new Playlist.PlaylistBuilder(PKG + ".Radio209723", "Radio209723/radio_playlist_0").build());
		start(intent("Radio209723", "SAVE").putExtra(EXTRA + "FILENAME", "Radio209723_playlist.json"));
		next("PLAYLIST_SAVED");
		Intent load = intent("Radio209723", "LOAD").putExtra(EXTRA + "FILENAME", "Radio209723_playlist.json");

		start(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
		next("PLAYLIST_LOADED");
		// Sleeping 20 ms makes the saved file older than the 10 ms max age set next, so that LOAD
		// must report STALE.
		Thread.sleep(20);
		// putExtra on the same intent replaces the one-day MAX_AGE_MILLISECS set before.
		start(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// The file just reported stale loads through createLoadIntent, so that intent must not
		// apply the 10 ms limit.
		start(Radio209723_PlaylistManager.createLoadIntent(host.app, "Radio209723_playlist.json"));
		next("PLAYLIST_LOADED");
	}

	@Test
	public void cancelStopsAnExpansionWhileItFetches() throws Exception {
		listen("Radio209721");
		Playlist unexpanded = new Playlist.PlaylistBuilder(PKG + ".Radio209721", "Radio209721/radio_playlist_0").build();
		setCurrent("Radio209721", unexpanded);
		// a playlist entry whose file is a stream never ends, so the expansion is still fetching it
		start(expandIntent("Radio209721", "Radio209722_track_files", "Radio209721_track_types"));
		// Waits until the station counts a connected listener, that is, until the expansion is in
		// the middle of fetching, before CANCEL is sent.
		assertTrue(host.await(() -> listeners() > 0, 10000));

		start(intent("Radio209721", "CANCEL"));

		// An ERROR with status CANCELLED_EXPANDING is expected in place of PLAYLIST_EXPANDED, and
		// the listener count dropping to 0 shows the fetch connection was closed.
		assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertTrue(host.await(() -> listeners() == 0, 10000));
		// The seeded object is still current and no other broadcast came, so the cancelled
		// expansion neither replaced nor saved anything.
		assertSame(unexpanded, current("Radio209721"));
		assertTrue(received.isEmpty());
	}

	@Test
	public void theAudioServiceWaitingForAPlaylistIsHandedItExpanded() throws Exception {
		for (String[] screen : SCREENS) {
			String name = screen[0];
			listen(name);
			setCurrent(name, new Playlist.PlaylistBuilder(PKG + "." + name, name + "/radio_playlist_0").build());
			// With SAVE_AFTER_EXPANDING true, a PLAYLIST_SAVED broadcast would also arrive and
			// stay in received, where the next screen's next call would take it.
			Intent expand = expandIntent(name, name + "_track_files", name + "_track_types")
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);

			// a PLAY for a playlist the audio service doesn't hold, loaded by this expansion
			start(new Intent(PKG + ".audio.action.PLAY", null, host.app, AudioService.class)
					.putExtra(PKG + ".extra.PLAYLIST_ID", PKG + "." + name)
					.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(), expand, 0)));

			next("PLAYLIST_EXPANDED");
			// The audio service must hold the very object the manager now has as its current
			// playlist; the screen name is the failure message.
			assertSame(name, current(name), host.audioService.getPlaylist());
		}
	}

	@Test
	public void anExpansionAfterACancelIsReportedCancelledOnce() throws Exception {
		for (String[] screen : SCREENS) {
			String name = screen[0];
			listen(name);
			Playlist unexpanded = new Playlist.PlaylistBuilder(PKG + "." + name, name + "/radio_playlist_0").build();
			setCurrent(name, unexpanded);

			// CANCEL comes before any expansion, yet the EXPAND after it must be reported
			// cancelled once, and the SAVE after that must succeed as usual.
			start(intent(name, "CANCEL"));
			start(expandIntent(name, name + "_track_files", name + "_track_types"));
			start(intent(name, "SAVE").putExtra(EXTRA + "FILENAME", name + "_playlist.json"));

			assertEquals(name, "CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
			next("PLAYLIST_SAVED");
			// The seeded playlist is still current, so the cancelled expansion changed nothing.
			assertSame(unexpanded, current(name));
		}
	}

	/**
	 * Actions read PKG.<screen>.PlaylistManager.action.<ACTION> and go to class
	 * PKG.<screen>_PlaylistManager; e.g. SAVE for Radio209722 goes to Radio209722_PlaylistManager.
	 */
	private Intent intent(String screen, String action) {
		return new Intent(PKG + "." + screen + ".PlaylistManager.action." + action)
				.setClassName(host.app, PKG + "." + screen + "_PlaylistManager");
	}

	/**
	 * The files and types arrays are named apart from the screen so a test can give one screen
	 * another screen's files, as the cancel test does.
	 */
	private Intent expandIntent(String screen, String files, String types) {
		return intent(screen, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", array(files))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(types))
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * getIdentifier returns 0 when no array resource has this name.
	 */
	private int array(String name) {
		return host.app.getResources().getIdentifier(name, "array", PKG);
	}

	/**
	 * startService only records the intent under Robolectric; settle hands it to the service and
	 * runs the main looper.
	 */
	private void start(Intent intent) {
		host.app.startService(intent);
		host.settle();
	}

	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PKG + "." + screen + ".PlaylistManager.broadcast." + broadcast);
		}
		// A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	/** The first broadcast not yet taken; fails unless it is the one named. */
	private Intent next(String broadcast) {
		// await's result is ignored here; the assertion below fails instead, with a message naming
		// the expected broadcast.
		host.await(() -> !received.isEmpty(), 10000);
		assertTrue("no " + broadcast, !received.isEmpty());
		Intent intent = received.remove(0);
		// The action's last dot-separated part is compared with the expected name
		// (…broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED), and the STATUS extra becomes the
		// failure message.
		assertEquals(intent.getStringExtra(EXTRA + "STATUS"), broadcast, intent.getAction().replaceAll(".*\\.", ""));
		return intent;
	}

	private static Playlist current(String screen) throws Exception {
		// The manager's getCurrentPlaylist is static, hence invoke(null); the class is looked up
		// by name from the screen.
		return (Playlist) Class.forName(PKG + "." + screen + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private static void setCurrent(String screen, Playlist playlist) throws Exception {
		Class.forName(PKG + "." + screen + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
				.invoke(null, playlist);
	}

	/** Listeners connected to the station, from its /7.html statistics. */
	private static int listeners() {
		// Reads the whole /7.html page, strips its tags and parses the first comma-separated
		// field, e.g. "<body>2,1,…</body>" gives 2; any failure becomes IllegalStateException.
		try (InputStream in = new URL("http://127.0.0.1:" + StationServer.PORT + "/7.html").openStream()) {
			String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			return Integer.parseInt(page.replaceAll("<[^>]*>", "").split(",")[0]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
