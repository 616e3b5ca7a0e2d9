/*
 * Robolectric tests drive the Radio209723 screen through the Host rule, which launches activities,
 * polls conditions with a timeout, settles queued work, collects broadcasts, and exposes the app
 * and its audio service. Most tests call open(), which waits until the service reports Playing,
 * and then act on rows, player-bar buttons, menu items or the long-press context menu. They check
 * the service's state, the list adapter, the dialog fields and the files the screen saves. Helpers
 * build on each other: list gives row, row feeds trackInfo, and text reads the dialog trackInfo
 * returns. The rotation tests build the activity with an ActivityController so that recreate can
 * replace it while the audio service and the playlist manager's current playlist stay in place.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/**
 * Radio209723's jobs: its list holds a .m3u, so it is expanded by its playlist manager, saved, and
 * loaded again on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio209723Test {
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own Host.
	 */
	@Rule
	public final Host host = new Host();

	/** Launches the screen fresh and waits until its expanded list plays its first station. */
	private Radio209723 open() {
		Radio209723 radio = host.launch(Radio209723.class, new Intent());
		// Playing comes only after the list has been expanded and its first station started; if
		// that takes longer than 15000 ms, assertTrue fails here.
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 15000));
		return radio;
	}

	private static RecyclerView list(Radio209723 radio) {
		return (RecyclerView) radio.findViewById(R.id.recycler);
	}

	private static View row(Radio209723 radio, int position) {
		// findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
		// only visible rows can be used; the tests use positions 0 to 2.
		return list(radio).findViewHolderForAdapterPosition(position).itemView;
	}

	private void menu(Radio209723 radio, int id) {
		// A menu choice is made by passing the shadow's options-menu item straight to
		// onOptionsItemSelected, and settle then runs whatever the handler queued before the
		// caller asserts.
		radio.onOptionsItemSelected(shadowOf(radio).getOptionsMenu().findItem(id));
		host.settle();
	}

	/** Long-presses the row and picks "Track info" in its context menu; returns the info dialog. */
	private Dialog trackInfo(Radio209723 radio, int position) {
		assertTrue(row(radio, position).performLongClick());
		AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the context menu is taken as "Track info".
		contextMenu.getListView().performItemClick(null, 0, 0);
		// The lookup finishes in the background, so the wait needs both the screen's flag and a
		// latest dialog that has the info layout's title view.
		assertTrue(host.await(() -> radio.showingTrackInfo && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 15000));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so a test can use assertNull to check, for example, that a
		// station without stats shows no shoutcast line.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void opensWithItsExpandedStationsAndPlaysTheFirst() {
		Radio209723 radio = open();

		assertEquals("Radio 209723", radio.getTitle().toString());
		// The screen's list holds the expanded .m3u, and the expansion gives four rows.
		assertEquals(4, list(radio).getAdapter().getItemCount());
		assertEquals("rock 1", ((TextView) row(radio, 0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Folk Corner", ((TextView) row(radio, 2).findViewById(R.id.row_title)).getText().toString());
		// The service plays the first row's stream address.
		assertEquals("http://127.0.0.1:8721/stream/rock1", host.audioService.getCurrentItem().uri);
		assertEquals("rock 1", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		// The expanded list is saved for the next start.
		assertTrue(host.await(() -> host.app.getFileStreamPath("Radio209723_playlist.json").exists(), 15000));
	}

	@Test
	public void playsATappedRowAndThePlayButton() {
		Radio209723 radio = open();

		row(radio, 2).performClick();
		// Switching stations is asynchronous, so the wait needs both playing and the new
		// now-playing text before the title is checked.
		assertTrue(host.await(() -> host.audioService.isPlaying() && "Folk Corner".equals(host.audioService.getNowPlayingText()), 15000));
		assertEquals("Folk Corner", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		// After stop, play starts the last chosen station and not row 0, so Folk Corner is
		// expected again.
		radio.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 15000));
		assertEquals("Folk Corner", host.audioService.getNowPlayingText());
	}

	@Test
	public void pausesAndStopsByButtonsAndMenu() {
		Radio209723 radio = open();

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
		// While paused, the play button takes the place of pause.
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());

		radio.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> host.audioService.isPlaying(), 15000));
		menu(radio, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
		// Stopping from the menu also clears the player bar's title to an empty string.
		assertEquals("", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void showsTheStatsOfALiveStation() {
		Radio209723 radio = open();

		Dialog info = trackInfo(radio, 2);

		assertTrue(text(info, R.id.title_text).startsWith("Folk Corner"));
		// Row 2's server answers with a stats page, so the stats line is visible and reports the
		// station online.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online"));
		assertEquals("Acoustic and folk music", text(info, R.id.description_text));
	}

	@Test
	public void showsNoStatsForAStationWhosePageIsNotStats() throws Exception {
		File folder = Files.createTempDirectory("station").toFile();
		// The info task fetches 7.html, and this one is not a stats line.
		Files.write(new File(folder, "7.html").toPath(), "<html><body>Welcome</body></html>".getBytes());
		// Port 0 lets the system pick a free port, and the stream address below reads it back with
		// getPort.
		StationServer other = StationServer.start(0, folder);
		try {
			Radio209723 radio = open();
			AudioItem station = ((TrackListAdapter) list(radio).getAdapter()).getItem(1);
			// The item is edited in place, so the next lookup for row 1 goes to the other server.
			station.uri = "http://127.0.0.1:" + other.getPort() + "/stream/news";

			Dialog info = trackInfo(radio, 1);

			// With no stats, the title is the plain station name and has no appended text.
			assertEquals("rock 2", text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			// The address is remembered and not asked again.
			assertEquals(station.uri, radio.lastBadUrl);
		} finally {
			// The second server is stopped even when an assertion fails.
			other.stop();
		}
	}

	// A station that does not answer gets the info dialog without stats, as one whose page is not
	// stats; the screen toasts nothing.
	@Test
	public void showsNoStatsWhenTheStationDoesNotAnswer() {
		Radio209723 radio = open();
		AudioItem station = ((TrackListAdapter) list(radio).getAdapter()).getItem(1);
		// The test counts on nothing listening on this loopback port.
		station.uri = "http://127.0.0.1:8729/stream/x";

		Dialog info = trackInfo(radio, 1);

		assertEquals("rock 2", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		// The description is still shown from the list entry even though the lookup failed.
		assertEquals("Two rock channels in one list", text(info, R.id.description_text));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		Radio209723 radio = open();
		RecyclerView.Adapter before = list(radio).getAdapter();
		// The first item is kept so that a fresh expansion can be detected by object identity.
		AudioItem first = ((TrackListAdapter) before).getItem(0);

		radio.onOptionsItemSelected(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
		// While refresh works, its menu item shows an expanded action view; this is checked at
		// once, before any settle.
		assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh)));

		// A new first-item object means the list was expanded again and not just redrawn.
		assertTrue(host.await(() -> ((TrackListAdapter) list(radio).getAdapter()).getItem(0) != first, 15000));
		assertEquals(4, list(radio).getAdapter().getItemCount());
		assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh)));
	}

	@Test
	public void loadsTheSavedPlaylistOnTheNextStart() {
		// A controller is used here so that this first screen can be torn down fully once the JSON
		// file exists.
		ActivityController<Radio209723> first = Robolectric.buildActivity(Radio209723.class, new Intent()).setup();
		assertTrue(host.await(() -> host.app.getFileStreamPath("Radio209723_playlist.json").exists(), 15000));
		first.pause().stop().destroy();
		// Listening starts before the second launch so that the loaded broadcast is not missed.
		List<String> loaded = host.listen(Radio209723_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

		Radio209723 radio = host.launch(Radio209723.class, new Intent());

		assertTrue(host.await(() -> list(radio).getAdapter() != null, 15000));
		// The second start loads the saved list exactly once.
		assertEquals(1, loaded.size());
		assertEquals(4, list(radio).getAdapter().getItemCount());
		assertEquals("rock 1", ((TextView) row(radio, 0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void setsShuffleAndRepeatModesFromTheMenu() {
		Radio209723 radio = open();
		// The service's playlist is captured before refresh replaces it.
		Playlist playlist = host.audioService.getPlaylist();

		menu(radio, R.id.shuffle_mode_on);
		menu(radio, R.id.repeat_mode_all);

		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// The shuffle mode is also saved under this preferences name and key.
		assertEquals("SHUFFLE", host.app.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));

		// The player bar's indicators step on from the modes in force; a list expanded again keeps shuffle.
		radio.findViewById(R.id.indicator_repeat).performClick();
		// The repeat indicator steps from ALL_TRACKS to OFF.
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
		menu(radio, R.id.refresh);
		// Refresh installs a new playlist object; the test also waits for the refresh view to
		// collapse so that the expansion is complete.
		assertTrue(host.await(() -> Radio209723_PlaylistManager.getCurrentPlaylist() != playlist
				&& !MenuItemCompat.isActionViewExpanded(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh)), 15000));
		Playlist expanded = Radio209723_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		radio.findViewById(R.id.indicator_shuffle).performClick();
		// The shuffle indicator acts on the new playlist and steps from SHUFFLE to SEQUENTIAL.
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, expanded.shuffleMode);

		menu(radio, R.id.goto_current_track);
		// After the list has been replaced, the test expects a toast here and not a jump to a row.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	// Robolectric's activity shadow keeps showDialog's dialogs to itself, so they are neither saved nor
	// restored with the activity: after a rotation the tests show them again as Android would, from
	// the screen's saved state (onCreateDialog, onPrepareDialog, show).

	@Test
	public void keepsTheInfoDialogAndStatusOverARotation() {
		ActivityController<Radio209723> controller = Robolectric.buildActivity(Radio209723.class, new Intent()).setup();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 15000));
		Dialog shown = trackInfo(controller.get(), 2);
		String title = text(shown, R.id.title_text);
		// The dialog's title and stats are captured so that the rotated screen can be checked
		// against them.
		String stats = text(shown, R.id.shoutcast_text);

		controller.recreate();
		host.settle();
		Radio209723 rotated = controller.get();
		// The flag survives recreate through the screen's saved state.
		assertTrue(rotated.showingTrackInfo);
		// Dialog id 2 is the info dialog that getDialogById reads below.
		rotated.showDialog(2);

		Dialog info = shadowOf(rotated).getDialogById(2);
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(stats, text(info, R.id.shoutcast_text));
		assertEquals("rock 1", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
		// A rotation does not start the first station again.
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
	}

	@Test
	public void goesOnWithALookupThatARotationInterrupts() throws Exception {
		// A station that takes the connection and says nothing until it is closed.
		ServerSocket slow = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		ActivityController<Radio209723> controller = Robolectric.buildActivity(Radio209723.class, new Intent()).setup();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 15000));
		((TrackListAdapter) list(controller.get()).getAdapter()).getItem(1).uri = "http://127.0.0.1:" + slow.getLocalPort() + "/stream/slow";
		// These steps start a lookup that hangs on the silent server.
		row(controller.get(), 1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		host.settle();

		controller.recreate();
		host.settle();
		Radio209723 rotated = controller.get();
		// The dialog with id 3 is shown again as Android would show it after a rotation; closing
		// the server then ends the pending lookup.
		rotated.showDialog(3);
		slow.close();

		// The lookup begun before the rotation must deliver its result to the new screen, which
		// then shows the info dialog for row 1.
		assertTrue(host.await(() -> rotated.showingTrackInfo, 15000));
		assertEquals("rock 2", text(shadowOf(rotated).getDialogById(2), R.id.title_text));
	}
}
