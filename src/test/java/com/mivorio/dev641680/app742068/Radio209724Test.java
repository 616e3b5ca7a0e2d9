package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import java.nio.file.Files;

/**
 * Radio209724's jobs, through the screen as the app joins it, with the station stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio209724Test {
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@Test
	public void opensWithItsStationsAndPlayerBarAndPlaysTheFirstStation() {
		Radio209724 screen = host.launch(Radio209724.class, new Intent());

		assertEquals(screen.getString(R.string.Radio209724_activity_title),
				((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(host.await(() -> playing("Blues Hour"), 3000));
		assertEquals("Blues Hour", text(screen.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playsByThePlayButtonAndByATappedRow() {
		Radio209724 screen = host.launch(Radio209724.class, new Intent().putExtra("fromNotification", true));
		assertTrue(host.audioService.isStopped());

		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> playing("Blues Hour"), 3000));

		row(screen, 2).performClick();
		assertTrue(host.await(() -> playing("Solo Piano"), 3000));
		assertEquals("Solo Piano", text(screen.findViewById(R.id.track_title)));
	}

	@Test
	public void pausesAndStopsByTheButtonsAndTheMenu() {
		Radio209724 screen = host.launch(Radio209724.class, new Intent());
		assertTrue(host.await(() -> playing("Blues Hour"), 3000));

		screen.findViewById(R.id.pause).performClick();
		assertTrue(host.await(() -> host.audioService.isPaused(), 3000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.stop).performClick();
		assertTrue(host.await(() -> host.audioService.isStopped(), 3000));
		assertEquals("", text(screen.findViewById(R.id.track_title)));

		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> playing("Blues Hour"), 3000));
		select(screen, R.id.stop);
		assertTrue(host.await(() -> host.audioService.isStopped(), 3000));
	}

	@Test
	public void showsTheStatsOfALiveStation() {
		Radio209724 screen = host.launch(Radio209724.class, new Intent());

		Dialog info = trackInfo(screen, 0);

		assertTrue(text(info.findViewById(R.id.title_text)).startsWith("Blues Hour"));
		assertTrue(text(info.findViewById(R.id.shoutcast_text)).startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(text(info.findViewById(R.id.shoutcast_text)).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void showsNoStatsForAStationWhosePageIsNotStats() throws Exception {
		File folder = Files.createTempDirectory("station").toFile();
		File page = new File(folder, "7.html");
		Files.write(page.toPath(), "<html><body>Welcome</body></html>".getBytes("UTF-8"));
		StationServer other = StationServer.start(0, folder);
		try {
			Radio209724 screen = host.launch(Radio209724.class, new Intent());
			adapter(screen).getItem(1).uri = "http://127.0.0.1:" + other.getPort() + "/stream/weather";

			Dialog info = trackInfo(screen, 1);

			assertEquals("Weather Watch", text(info.findViewById(R.id.title_text)));
			assertEquals("Forecasts and road reports", text(info.findViewById(R.id.description_text)));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			other.stop();
			page.delete();
			folder.delete();
		}
	}

	@Test
	public void showsNoStatsWhenTheStationDoesNotAnswer() {
		Radio209724 screen = host.launch(Radio209724.class, new Intent());
		adapter(screen).getItem(2).uri = "http://127.0.0.1:8729/stream/x";

		Dialog info = trackInfo(screen, 2);

		// The screen's stats listener has no error path: the dialog opens without stats, no toast.
		assertEquals("Solo Piano", text(info.findViewById(R.id.title_text)));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsShuffleAndRepeatModesAndHasNoCurrentTrackToGoTo() {
		Radio209724 screen = host.launch(Radio209724.class, new Intent());
		assertTrue(host.await(() -> playing("Blues Hour"), 3000));

		select(screen, R.id.shuffle_mode_on);
		select(screen, R.id.repeat_mode_single);
		assertModes(screen, "SHUFFLE ONE_TRACK");
		select(screen, R.id.repeat_mode_all);
		assertModes(screen, "SHUFFLE ALL_TRACKS");
		select(screen, R.id.shuffle_mode_off);
		select(screen, R.id.repeat_mode_off);
		assertModes(screen, "SEQUENTIAL OFF");

		select(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsTheLookupTheDialogAndTheStatusOnRotation() {
		ActivityController<Radio209724> controller = Robolectric.buildActivity(Radio209724.class,
				new Intent(host.app, Radio209724.class)).setup();
		host.settle();
		pickTrackInfo(controller.get(), 0);

		// Android shows a screen's managed dialogs again after recreating it; Robolectric keeps
		// none, so each rotation here shows the one that was up, as Android does.
		controller.recreate();
		controller.get().showDialog(3);
		String title = text(awaitTrackInfo().findViewById(R.id.title_text));
		controller.recreate();
		controller.get().showDialog(2);
		host.settle();

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title, text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
		assertTrue(title.startsWith("Blues Hour"));
		assertEquals("Blues Hour", text(controller.get().findViewById(R.id.track_title)));
		assertTrue(playing("Blues Hour"));
	}

	private boolean playing(String title) {
		AudioItem item = host.audioService.getCurrentItem();
		return host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing && item != null
				&& title.equals(item.title);
	}

	private static void select(Radio209724 screen, int id) {
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
	}

	/** The modes stored for the next start and those of the playlist the service plays. */
	private void assertModes(Radio209724 screen, String modes) {
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", 0);
		assertEquals(modes, prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
		Playlist playlist = host.audioService.getPlaylist();
		assertEquals(modes, playlist.shuffleMode + " " + playlist.repeatMode);
	}

	private static TrackListAdapter adapter(Radio209724 screen) {
		return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static View row(Radio209724 screen, int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and picks Track info, the first entry of its context menu. */
	private void pickTrackInfo(Radio209724 screen, int position) {
		assertTrue(row(screen, position).performLongClick());
		host.settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	private Dialog awaitTrackInfo() {
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 15000));
		return ShadowDialog.getLatestDialog();
	}

	private Dialog trackInfo(Radio209724 screen, int position) {
		pickTrackInfo(screen, position);
		return awaitTrackInfo();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
