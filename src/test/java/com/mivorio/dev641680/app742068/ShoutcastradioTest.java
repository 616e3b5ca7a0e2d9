/*
 * Each test launches the Shoutcastradio screen under Robolectric through launch, which keeps the
 * controller in screens and waits until the station list has rows. It then acts through the real
 * views, the options menu and the long-press context menu. Playback, expansion and stats lookups
 * finish asynchronously, so every check of the audio service or a dialog polls through host.await.
 * The row, contextItem and menu helpers turn positions and ids into the taps a user makes, and
 * text and trackInfo read back what the screen or its latest dialog shows. launchSaved writes a
 * one-station playlist file before launching, so that screen lists only that station and not the
 * four rows the other tests see.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Shoutcastradio screen's jobs, each through the screen as the app joins it: its playlist comes
 * from the playlist manager (the .pls station expanded, or the saved file), playback from the real
 * AudioService, station stats from the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastradioTest {
	/**
	 * The name the playlist manager saves under in the app's file area; launchSaved writes it, and
	 * loadsTheSavedPlaylistOnTheNextStart waits for it to appear.
	 */
	private static final String PLAYLIST_FILE = "Shoutcastradio_1589828062_7d4c902095_playlist.json";
	/**
	 * The stream URI of row 2, "Dance Floor"; tests assert it as the current item's uri and inside
	 * the shared text.
	 */
	private static final String DANCE = "http://127.0.0.1:8721/stream/dance";
	/**
	 * A loopback address the tests expect nothing to answer on, so a stats lookup against it gets
	 * no page at all.
	 */
	private static final String SILENT = "http://127.0.0.1:8729/stream/x";

	/**
	 * A fresh folder for each test, holding the page the second StationServer serves; JUnit
	 * removes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Supplies the app, the audio service and the await, settle and listen helpers that every test
	 * uses.
	 */
	@Rule
	public final Host host = new Host();
	/**
	 * Every controller launched, in launch order; loadsTheSavedPlaylistOnTheNextStart removes the
	 * first to tear it down, and the rotation tests fetch index 0 to recreate it.
	 */
	private final List<ActivityController<Shoutcastradio_1589828062_7d4c902095>> screens = new ArrayList<>();

	@Test
	public void opensWithTitleStationsPlayerBarAndAutoPlay() {
		// AutoPlayTrack 2 asks the screen to start the third of its four rows, "Dance Floor"; row
		// 0 is "pop 1".
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent().putExtra("AutoPlayTrack", 2));

		assertEquals("Shoutcast Radio", screen.getTitle().toString());
		assertEquals("pop 1", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
		assertEquals(4, list(screen).getAdapter().getItemCount());
		// Playback starts asynchronously, so the state is polled for up to 15000 ms rather than
		// read once.
		assertTrue(host.await(() -> isPlaying("Dance Floor"), 15000));
		assertEquals(DANCE, host.audioService.getCurrentItem().uri);
		assertEquals("Dance Floor", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.stop).getVisibility());
	}

	@Test
	public void playsByPlayButtonAndRowTap() {
		// Without AutoPlayTrack nothing plays until the play button is pressed, and that button
		// starts row 0.
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent());

		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> isPlaying("pop 1"), 15000));
		// Row 3 is the last of the four rows, "Golden Oldies"; tapping it switches from the
		// station that plays.
		row(screen, 3).performClick();
		assertTrue(host.await(() -> isPlaying("Golden Oldies"), 15000));
		assertEquals("Golden Oldies", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pausesAndStopsByButtonsAndMenu() {
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(host.await(() -> isPlaying("Dance Floor"), 15000));

		screen.findViewById(R.id.pause).performClick();
		assertTrue(host.await(host.audioService::isPaused, 15000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> isPlaying("Dance Floor"), 15000));
		screen.findViewById(R.id.stop).performClick();
		assertTrue(host.await(host.audioService::isStopped, 15000));
		// A stop empties the player bar's title view.
		assertEquals("", text(screen, R.id.track_title));

		row(screen, 3).performClick();
		assertTrue(host.await(() -> isPlaying("Golden Oldies"), 15000));
		// The options menu's stop item has to stop playback just as the button does.
		menu(screen, R.id.stop);
		assertTrue(host.await(host.audioService::isStopped, 15000));
	}

	@Test
	public void showsTheStatsOfALiveStation() {
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent());

		contextItem(screen, 2, R.string.audio_context_menu_track_info);
		assertTrue(host.await(() -> trackInfo() != null, 15000));
		assertTrue(text(trackInfo(), R.id.title_text).startsWith("Dance Floor"));
		String stats = text(trackInfo(), R.id.shoutcast_text);
		// The stats text is passed as the failure message, so a mismatch shows what the screen
		// actually wrote.
		assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void recordsAStationWhosePageIsNotStatsAndDoesNotAskItAgain() throws Exception {
		// The page holds plain HTML with no stats in it, which is the case this test needs the
		// screen to record.
		File page = folder.newFile("7.html");
		Files.write(page.toPath(), "<html><body>Back soon</body></html>".getBytes("UTF-8"));
		StationServer station = StationServer.start(0, folder.getRoot());
		try {
			// The URL is built from getPort, not from the 0 passed to start.
			String url = "http://127.0.0.1:" + station.getPort() + "/stream/soon";
			// The saved playlist holds only this station, so it is row 0.
			Shoutcastradio_1589828062_7d4c902095 screen = launchSaved(url);

			contextItem(screen, 0, R.string.audio_context_menu_track_info);
			assertTrue(host.await(() -> trackInfo() != null, 15000));
			// The screen's lastBadUrl field holds the URL whose page was not stats.
			assertEquals(url, screen.lastBadUrl);
			assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());

			((android.support.v7.app.AlertDialog) trackInfo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
			// After the first dialog is dismissed, a second request for the recorded URL must
			// start no lookup (trackInfoTask stays null); once settled, the dialog shows the saved
			// title directly.
			contextItem(screen, 0, R.string.audio_context_menu_track_info);
			assertNull(screen.trackInfoTask);
			host.settle();
			assertEquals("Saved station", text(trackInfo(), R.id.title_text));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			station.stop();
		}
	}

	@Test
	public void showsTheStationWithoutStatsWhenItDoesNotAnswer() {
		Shoutcastradio_1589828062_7d4c902095 screen = launchSaved(SILENT);

		contextItem(screen, 0, R.string.audio_context_menu_track_info);
		assertTrue(host.await(() -> trackInfo() != null, 15000));
		assertEquals("Saved station", text(trackInfo(), R.id.title_text));
		assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
		// A station that does not answer is not recorded, unlike one whose page is not stats.
		assertNull(screen.lastBadUrl);
	}

	@Test
	public void refreshExpandsWithASpinnerAndRebuildsTheList() {
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent());
		// Kept so that identity can be compared once the refresh is done.
		Playlist before = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist();

		// Selecting refresh expands the item's action view as a spinner and starts a service
		// intent whose action ends in action.EXPAND; the spinner collapses when the new list
		// arrives.
		MenuItem refresh = menu(screen, R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.EXPAND"));
		assertTrue(host.await(() -> !refresh.isActionViewExpanded(), 15000));
		Playlist after = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist();
		// The refresh must yield a new Playlist object with the same four stations, and the
		// adapter must hold that new list's items, checked by identity on item 0.
		assertNotSame(before, after);
		assertEquals(4, after.size());
		assertSame(after.getItem(0), ((TrackListAdapter) list(screen).getAdapter()).getItem(0));
	}

	@Test
	public void loadsTheSavedPlaylistOnTheNextStart() {
		launch(new Intent());
		// The first start saves the list to PLAYLIST_FILE; the test waits for the file before
		// tearing the screen down.
		assertTrue(host.await(() -> host.app.getFileStreamPath(PLAYLIST_FILE).exists(), 15000));
		// Runs the first screen's pause, stop and destroy, so the next launch is a separate start.
		screens.remove(0).pause().stop().destroy();
		// Records which of the two playlist broadcasts arrive during the next start; it must be
		// exactly one LOADED and no NOT_LOADED.
		List<String> answers = host.listen(Shoutcastradio_1589828062_7d4c902095_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Shoutcastradio_1589828062_7d4c902095_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);

		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent());
		assertEquals(List.of(Shoutcastradio_1589828062_7d4c902095_PlaylistManager.BROADCAST_PLAYLIST_LOADED), answers);
		assertEquals(4, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void setsShuffleAndRepeatAndToastsForGoToCurrentTrack() {
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent().putExtra("AutoPlayTrack", 0));
		assertTrue(host.await(() -> isPlaying("pop 1"), 15000));

		menu(screen, R.id.shuffle_mode_on);
		menu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
		// The shuffle mode is also stored under PLAYLIST_MODE in the preferences named after
		// AudioActivity, so the next start can read it back.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);

		// The player bar's indicators step on from the modes in force; a list expanded again keeps shuffle.
		screen.findViewById(R.id.indicator_repeat).performClick();
		// The repeat indicator steps from the mode in force; from ALL_TRACKS one tap gives OFF.
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getPlaylist().repeatMode);
		Playlist before = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist();
		MenuItem refresh = menu(screen, R.id.refresh);
		// Both must hold: a new playlist object and a collapsed spinner, so the expansion has
		// fully finished before the modes are read.
		assertTrue(host.await(() -> Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist() != before
				&& !refresh.isActionViewExpanded(), 15000));
		Playlist expanded = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		// The shuffle tap is checked on the expanded object itself, which shows that this object
		// is the playlist in force.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, expanded.shuffleMode);
		menu(screen, R.id.goto_current_track);
		// Even with a station playing, the screen answers goto_current_track with the
		// no_current_track toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheStationOrTheAppName() {
		Shoutcastradio_1589828062_7d4c902095 screen = launch(new Intent());

		// With nothing played yet, the shared text names only the app.
		menu(screen, R.id.share);
		assertEquals("Listening to Mivorio Radio", sharedText(screen));
		row(screen, 2).performClick();
		assertTrue(host.await(() -> isPlaying("Dance Floor"), 15000));
		menu(screen, R.id.share);
		// Once a station plays, the text is "Listening to ", then the title, a space and the
		// stream URI.
		assertEquals("Listening to Dance Floor " + DANCE, sharedText(screen));
		// The context menu's share uses the long-pressed row, Golden Oldies, not the station that
		// plays.
		contextItem(screen, 3, R.string.audio_context_menu_share);
		assertEquals("Listening to Golden Oldies http://127.0.0.1:8721/stream/oldies", sharedText(screen));
	}

	@Test
	public void rotationKeepsTheTrackInfoAndTheStatus() {
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		ActivityController<Shoutcastradio_1589828062_7d4c902095> controller = screens.get(0);
		assertTrue(host.await(() -> isPlaying("Dance Floor"), 15000));
		contextItem(controller.get(), 2, R.string.audio_context_menu_track_info);
		assertTrue(host.await(() -> trackInfo() != null, 15000));
		// Captured before the rotation so the restored dialog can be compared with it.
		String stats = text(trackInfo(), R.id.shoutcast_text);

		// recreate runs the save and restore path that a rotation takes.
		controller.recreate();
		assertEquals("Dance Floor", text(controller.get(), R.id.track_title));
		assertTrue(controller.get().showingTrackInfo);
		// Android restores the managed dialog from the saved state; Robolectric's showDialog stands in
		controller.get().showDialog(2);
		assertEquals(stats, text(trackInfo(), R.id.shoutcast_text));
	}

	@Test
	public void aRotationStartsNoStationAgain() {
		launch(new Intent().putExtra("AutoPlayTrack", 2));
		ActivityController<Shoutcastradio_1589828062_7d4c902095> controller = screens.get(0);
		assertTrue(host.await(() -> isPlaying("Dance Floor"), 15000));
		controller.get().findViewById(R.id.stop).performClick();
		assertTrue(host.await(host.audioService::isStopped, 15000));

		// After the recreate, the test waits for the list and then idles 300 ms, giving the
		// AutoPlayTrack extra a chance to act; the service must still be stopped.
		controller.recreate();
		assertTrue(host.await(() -> list(controller.get()).getAdapter() != null, 15000));
		host.await(() -> false, 300);

		assertTrue(host.audioService.isStopped());
	}

	/**
	 * setup carries the activity through to resumed and visible. The playlist arrives
	 * asynchronously, so the helper waits until the adapter exists and has at least one row.
	 */
	private Shoutcastradio_1589828062_7d4c902095 launch(Intent intent) {
		screens.add(Robolectric.buildActivity(Shoutcastradio_1589828062_7d4c902095.class, intent).setup());
		Shoutcastradio_1589828062_7d4c902095 screen = screens.get(screens.size() - 1).get();
		assertTrue(host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 0, 15000));
		return screen;
	}

	/** A playlist saved by an earlier start, holding one station; the screen LOADs it. */
	private Shoutcastradio_1589828062_7d4c902095 launchSaved(String url) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Shoutcastradio_1589828062_7d4c902095.class.getName(),
				"Shoutcastradio_1589828062_7d4c902095/radio_playlist_4");
		try {
			// One station, given as parallel arrays of uri, title, description and type. It is
			// saved before the launch so the starting screen finds the file.
			new Playlist.PlaylistFileStore(builder.addTracks(new String[] { url }, new String[] { "Saved station" },
					new String[] { "" }, new String[] { "stream" }).build()).save(host.app, PLAYLIST_FILE);
		} catch (java.io.IOException e) {
			// Wrapped unchecked so that tests using this helper need no throws clause.
			throw new IllegalStateException(e);
		}
		return launch(new Intent());
	}

	/**
	 * Both conditions are needed: Playing alone would pass for the wrong station, and a matching
	 * title alone would pass while paused.
	 */
	private boolean isPlaying(String title) {
		return host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing
				&& title.equals(host.audioService.getCurrentItem().title);
	}

	private static RecyclerView list(Shoutcastradio_1589828062_7d4c902095 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The row, scrolled to and laid out. */
	private View row(Shoutcastradio_1589828062_7d4c902095 screen, int position) {
		// RecyclerView only has holders for rows that are laid out, so the helper scrolls first
		// and then polls until layout has produced the holder.
		list(screen).scrollToPosition(position);
		assertTrue(host.await(() -> list(screen).findViewHolderForAdapterPosition(position) != null, 15000));
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Object owner, int id) {
		// Reads from either a dialog or an activity; any other owner fails the cast.
		View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((android.app.Activity) owner).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The track info dialog (2) when it shows. */
	private static Dialog trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it is showing and has title_text, which tells the
		// track info dialog apart from the context menu dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
	}

	/** The real options menu's item, selected as a tap on it does. */
	private static MenuItem menu(Shoutcastradio_1589828062_7d4c902095 screen, int id) {
		// Calls onOptionsItemSelected directly with the item from the menu Robolectric built, and
		// returns the item so callers can watch its action view.
		MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
		screen.onOptionsItemSelected(item);
		return item;
	}

	/** Long-presses the row and taps the entry of the context menu the screen built for it. */
	private void contextItem(Shoutcastradio_1589828062_7d4c902095 screen, int position, int title) {
		// Under Robolectric the long press brings up the context menu as an AlertDialog. Its
		// entries are matched by title text, the matching one is clicked by index, and the helper
		// settles before returning. An absent entry fails the test.
		row(screen, position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (screen.getString(title).equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
				entries.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + screen.getString(title));
	}

	private static String sharedText(Shoutcastradio_1589828062_7d4c902095 screen) {
		// getNextStartedActivity consumes the started intent, so each call reads the share that
		// came after the previous call.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
