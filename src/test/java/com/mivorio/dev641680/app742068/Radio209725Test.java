package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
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

/**
 * Radio209725's jobs: its list holds direct streams only, so it is built from its arrays at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio209725Test {
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	/** Launches the screen fresh and waits until it plays its first station. */
	private Radio209725 open() {
		Radio209725 radio = host.launch(Radio209725.class, new Intent());
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 5000));
		return radio;
	}

	private static RecyclerView list(Radio209725 radio) {
		return (RecyclerView) radio.findViewById(R.id.recycler);
	}

	private static View row(Radio209725 radio, int position) {
		return list(radio).findViewHolderForAdapterPosition(position).itemView;
	}

	private void menu(Radio209725 radio, int id) {
		radio.onOptionsItemSelected(shadowOf(radio).getOptionsMenu().findItem(id));
		host.settle();
	}

	/** Long-presses the row and picks "Track info" in its context menu; returns the info dialog. */
	private Dialog trackInfo(Radio209725 radio, int position) {
		assertTrue(row(radio, position).performLongClick());
		AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		contextMenu.getListView().performItemClick(null, 0, 0);
		assertTrue(host.await(() -> radio.showingTrackInfo && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 15000));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void opensWithItsStationsAndPlaysTheFirst() {
		Radio209725 radio = open();

		assertEquals("Radio 209725", radio.getTitle().toString());
		assertEquals(3, list(radio).getAdapter().getItemCount());
		assertEquals("Blues Corner", ((TextView) row(radio, 1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("http://127.0.0.1:8721/stream/country", host.audioService.getCurrentItem().uri);
		assertEquals("Country Road", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		// Nothing to expand: no refresh item.
		assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void playsATappedRowAndThePlayButton() {
		Radio209725 radio = open();

		row(radio, 2).performClick();
		assertTrue(host.await(() -> host.audioService.isPlaying() && "Folk Radio".equals(host.audioService.getNowPlayingText()), 5000));
		assertEquals("Folk Radio", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		radio.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 5000));
		assertEquals("Folk Radio", host.audioService.getNowPlayingText());
	}

	@Test
	public void pausesAndStopsByButtonsAndMenu() {
		Radio209725 radio = open();

		radio.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

		radio.findViewById(R.id.stop).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());

		radio.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> host.audioService.isPlaying(), 5000));
		menu(radio, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals("", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void showsTheStatsOfALiveStation() {
		Radio209725 radio = open();

		Dialog info = trackInfo(radio, 1);

		assertTrue(text(info, R.id.title_text).startsWith("Blues Corner"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online"));
		assertEquals("Delta, Chicago and electric blues", text(info, R.id.description_text));
	}

	@Test
	public void showsNoStatsForAStationWhosePageIsNotStats() throws Exception {
		File folder = Files.createTempDirectory("station").toFile();
		Files.write(new File(folder, "7.html").toPath(), "<html><body>Welcome</body></html>".getBytes());
		StationServer other = StationServer.start(0, folder);
		try {
			Radio209725 radio = open();
			((TrackListAdapter) list(radio).getAdapter()).getItem(1).uri = "http://127.0.0.1:" + other.getPort() + "/stream/news";

			Dialog info = trackInfo(radio, 1);

			assertEquals("Blues Corner", text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
		} finally {
			other.stop();
		}
	}

	// A station that does not answer gets the info dialog without stats, as one whose page is not
	// stats; the screen toasts nothing.
	@Test
	public void showsNoStatsWhenTheStationDoesNotAnswer() {
		Radio209725 radio = open();
		((TrackListAdapter) list(radio).getAdapter()).getItem(1).uri = "http://127.0.0.1:8729/stream/x";

		Dialog info = trackInfo(radio, 1);

		assertEquals("Blues Corner", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Delta, Chicago and electric blues", text(info, R.id.description_text));
	}

	@Test
	public void setsShuffleAndRepeatModesFromTheMenu() {
		Radio209725 radio = open();
		Playlist playlist = host.audioService.getPlaylist();

		menu(radio, R.id.shuffle_mode_on);
		menu(radio, R.id.repeat_mode_single);

		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		assertEquals("ONE_TRACK", host.app.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", 0)
				.getString("REPEAT_MODE", null));

		menu(radio, R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	// Robolectric's activity shadow keeps showDialog's dialogs to itself, so they are neither saved nor
	// restored with the activity: after a rotation the tests show them again as Android would, from
	// the screen's saved state (onCreateDialog, onPrepareDialog, show).

	@Test
	public void keepsTheInfoDialogAndStatusOverARotation() {
		ActivityController<Radio209725> controller = Robolectric.buildActivity(Radio209725.class, new Intent()).setup();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 5000));
		Dialog shown = trackInfo(controller.get(), 1);
		String title = text(shown, R.id.title_text);
		String stats = text(shown, R.id.shoutcast_text);

		controller.recreate();
		host.settle();
		Radio209725 rotated = controller.get();
		assertTrue(rotated.showingTrackInfo);
		rotated.showDialog(2);

		Dialog info = shadowOf(rotated).getDialogById(2);
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(stats, text(info, R.id.shoutcast_text));
		assertEquals("Country Road", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
		// A rotation does not start the first station again.
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
	}

	@Test
	public void goesOnWithALookupThatARotationInterrupts() throws Exception {
		// A station that takes the connection and says nothing until it is closed.
		ServerSocket slow = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		ActivityController<Radio209725> controller = Robolectric.buildActivity(Radio209725.class, new Intent()).setup();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, 5000));
		((TrackListAdapter) list(controller.get()).getAdapter()).getItem(1).uri = "http://127.0.0.1:" + slow.getLocalPort() + "/stream/slow";
		row(controller.get(), 1).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		host.settle();

		controller.recreate();
		host.settle();
		Radio209725 rotated = controller.get();
		rotated.showDialog(3);
		slow.close();

		assertTrue(host.await(() -> rotated.showingTrackInfo, 15000));
		assertEquals("Blues Corner", text(shadowOf(rotated).getDialogById(2), R.id.title_text));
	}
}
