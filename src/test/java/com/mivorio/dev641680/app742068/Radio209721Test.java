/*
 * Opens Radio209721 under the Host rule, with the local station server and the real AudioService
 * and playlist manager behind it, and checks what the user sees against what the service plays. It
 * covers the list built from expanded playlists, autoplay, play, pause and stop from buttons, rows
 * and the menu, the track info dialog, refresh, saving and loading the playlist, shuffle and
 * repeat modes, and state kept across recreation. open waits until the list has rows, and later
 * states are awaited with host.await for at most WAIT. The row helpers measure and lay out the
 * RecyclerView themselves before they look up a row's view.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio209721's jobs, each from the screen's own intent, with the station stand-in and the real
 * AudioService and playlist manager behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio209721Test {
	/**
	 * Every stream the station serves has a uri of this plus its name, e.g. STATION + "jazz1".
	 */
	private static final String STATION = "http://127.0.0.1:" + StationServer.PORT + "/stream/";
	/**
	 * The file the screen's playlist manager saves to and loads from among the app's private
	 * files.
	 */
	private static final String PLAYLIST_FILE = "Radio209721_playlist.json";
	/**
	 * Upper bound of the waits for the station and the workers; they end as soon as their
	 * condition holds.
	 */
	private static final long WAIT = 15000;

	@Rule
	public final Host host = new Host();

	@Test
	public void opensWithTheStationsAndPlaysTheFirstOnceBound() {
		// With no extras the screen is expected to start playing its first station once it is
		// bound to the service.
		Radio209721 activity = open(new Intent());

		assertEquals("Radio 209721", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// the .pls entry expanded into its two streams, then the two plain stations
		assertEquals(4, rows(activity));
		assertEquals("Morning Talk", rowTitle(activity, 2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
		// Playing starts only after binding and connecting, so it is awaited, not asserted at
		// once.
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, WAIT));
		assertEquals(STATION + "jazz1", host.audioService.getCurrentItem().uri);
	}

	@Test
	public void autoPlayTrackStartsThatStation() {
		// AutoPlayTrack is a zero-based row index: 3 is the fourth row, the classics stream.
		open(new Intent().putExtra("AutoPlayTrack", 3));

		assertTrue(host.await(() -> host.audioService.isPlaying(), WAIT));
		assertEquals(STATION + "classics", host.audioService.getCurrentItem().uri);
	}

	@Test
	public void playButtonAndRowTapPlayWhatANotificationLaunchLeftStopped() {
		// A launch from the notification must leave the service stopped; the 300 ms wait on a
		// condition that never holds only gives the screen time to start anything it would.
		Radio209721 activity = open(new Intent().putExtra("fromNotification", true));
		host.await(() -> false, 300);
		assertTrue(host.audioService.isStopped());

		// Play starts the first station and the play button gives way to pause.
		activity.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, WAIT));
		assertEquals(STATION + "jazz1", host.audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		// Tapping row 2 switches to the talk stream; the wait needs both Playing and that uri,
		// since the state is already Playing from jazz1.
		row(activity, 2).performClick();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing
				&& (STATION + "talk").equals(host.audioService.getCurrentItem().uri), WAIT));
		assertEquals(host.audioService.getNowPlayingText(), text(activity, R.id.track_title));
		assertEquals("Morning Talk", text(activity, R.id.track_title));
		// Once the stream plays, the elapsed time must move on from 0:00.
		assertTrue(host.await(() -> !"0:00".equals(text(activity, R.id.time_current)), WAIT));
	}

	@Test
	public void pauseBlinksTheTimeAndStopClearsTheTitleFromButtonsAndMenu() {
		Radio209721 activity = open(new Intent());
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, WAIT));

		activity.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		// Records each change of the time view's visibility while paused; three entries mean
		// visible, invisible and visible again, a blink.
		host.await(() -> {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != time.getVisibility()) {
				seen.add(time.getVisibility());
			}
			return seen.size() >= 3;
		}, WAIT);
		assertEquals(List.of(View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);

		// Stop is pressed from the button here and from the options menu below; both ways must
		// stop the service and blank the title.
		activity.findViewById(R.id.stop).performClick();
		host.settle();
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(activity, R.id.track_title));

		activity.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, WAIT));
		// After stop and play the title is again the first row's, jazz 1.
		assertEquals("jazz 1", text(activity, R.id.track_title));
		assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.stop)));
		host.settle();
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(activity, R.id.track_title));
	}

	@Test
	public void trackInfoOfALiveStationShowsItsStatistics() {
		Radio209721 activity = open(new Intent());

		// The long press first shows a progress dialog while the station's statistics are fetched;
		// the info dialog follows it.
		Dialog progress = showTrackInfo(activity, 2);
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
		Dialog info = awaitInfoDialog();
		// removeDialog(3); Robolectric's showDialog/removeDialog keep their own table and dismiss nothing
		assertEquals(null, shadowOf(activity).getDialogById(3));
		assertTrue(text(info, R.id.title_text).startsWith("Morning Talk"));
		// Five lines in order: status, listeners with the unique count, peak listeners, max
		// listeners formatted with 32, and bitrate formatted with 128.
		String[] stats = text(info, R.id.shoutcast_text).split("\n");
		assertEquals(5, stats.length);
		assertEquals(activity.getString(R.string.metadata_status_online), stats[0]);
		assertTrue(stats[1], stats[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
		assertTrue(stats[2], stats[2].matches("Peak listeners: \\d+"));
		assertEquals(activity.getString(R.string.metadata_max_listeners, 32), stats[3]);
		assertEquals(activity.getString(R.string.metadata_bitrate, 128), stats[4]);
		assertEquals("News, interviews and call-ins", text(info, R.id.description_text));
	}

	/**
	 * A station whose /7.html is no statistics page and one that does not answer: the code shows
	 * the dialog with the row's title and description and no statistics.
	 */
	@Test
	public void trackInfoOfAStationWithoutStatisticsShowsTitleAndDescriptionOnly() throws Exception {
		// A second station on a free port (0) serves a 7.html with no statistics in it; the
		// playlist's second entry points at port 8729, where nothing answers.
		File folder = Files.createTempDirectory("station").toFile();
		Files.write(new File(folder, "7.html").toPath(),
				"<html><body>Welcome to our radio</body></html>".getBytes(StandardCharsets.UTF_8));
		StationServer quiet = StationServer.start(0, folder);
		try {
			savePlaylist(new String[] { "http://127.0.0.1:" + quiet.getPort() + "/stream/quiet",
					"http://127.0.0.1:8729/stream/x" }, new String[] { "Quiet FM", "Gone FM" });
			// A launch from the notification plays nothing, so the screen stays stopped while the
			// two info requests are made.
			Radio209721 activity = open(new Intent().putExtra("fromNotification", true));
			assertEquals("Gone FM", rowTitle(activity, 1));

			showTrackInfo(activity, 0);
			Dialog info = awaitInfoDialog();
			assertEquals("Quiet FM", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("Quiet FM station", text(info, R.id.description_text));
			info.cancel();

			// Robolectric's showDialog prepares a dialog only when it creates it, so the reused info
			// dialog is checked through the fields its onPrepareDialog reads
			showTrackInfo(activity, 1);
			// Waits until the screen flags the info dialog as showing and the progress dialog, id
			// 3, is gone from the shadow's table.
			assertTrue(host.await(() -> activity.showingTrackInfo && shadowOf(activity).getDialogById(3) == null, WAIT));
			assertEquals("Gone FM", activity.trackInfoTitle);
			// A station that does not answer leaves the statistics text empty.
			assertEquals("", activity.trackInfoShoutcast);
			assertEquals("Gone FM station", activity.trackInfoDescription);
		} finally {
			quiet.stop();
		}
	}

	@Test
	public void refreshExpandsThePlaylistAgainUnderASpinner() {
		Radio209721 activity = open(new Intent());
		// Listening starts after open, so the first expansion is not counted and exactly one
		// broadcast is expected from the refresh.
		List<String> broadcasts = host.listen(Radio209721_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		AudioItem before = adapter(activity).getItem(0);
		MenuItem refresh = menuItem(activity, R.id.refresh);

		// Refresh expands the menu item's action view as a spinner, and it must collapse once the
		// new expansion has arrived.
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		assertTrue(host.await(() -> !MenuItemCompat.isActionViewExpanded(refresh), WAIT));

		assertEquals(1, broadcasts.size());
		assertEquals(4, rows(activity));
		// The first row is a new AudioItem with the same uri, so the list was rebuilt from a fresh
		// expansion.
		assertNotSame(before, adapter(activity).getItem(0));
		assertEquals(before.uri, adapter(activity).getItem(0).uri);
	}

	@Test
	public void nextStartLoadsThePlaylistTheLastOneSaved() {
		ActivityController<Radio209721> first = host.start(Radio209721.class, new Intent());
		assertTrue(host.await(() -> rows(first.get()) == 4, WAIT));
		// Pausing, stopping and destroying the first screen is expected to save the playlist; the
		// wait runs until the file exists and the manager has finished saving, and its result is
		// not asserted.
		first.pause().stop().destroy();
		host.await(() -> host.app.getFileStreamPath(PLAYLIST_FILE).exists()
				&& !Radio209721_PlaylistManager.isSaving(host.app), WAIT);
		// Listening for both broadcasts shows which way the next start gets its playlist.
		List<String> broadcasts = host.listen(Radio209721_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Radio209721_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

		Radio209721 next = open(new Intent());

		// Only PLAYLIST_LOADED may arrive, so the saved file was used and nothing was expanded
		// again.
		assertEquals(List.of(Radio209721_PlaylistManager.BROADCAST_PLAYLIST_LOADED), broadcasts);
		assertEquals("jazz 2", rowTitle(next, 1));
	}

	@Test
	public void menuSetsShuffleAndRepeatModesAndGoToCurrentTrackOnlyToasts() {
		Radio209721 activity = open(new Intent());
		// The service gets its playlist some time after open; the test waits for it and then keeps
		// that object to watch its modes.
		assertTrue(host.await(() -> host.audioService.getPlaylist() != null, WAIT));
		Playlist playing = host.audioService.getPlaylist();
		// The modes must also be stored in these shared preferences, under the enum constant
		// names, e.g. "SHUFFLE".
		SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", Context.MODE_PRIVATE);

		activity.onOptionsItemSelected(menuItem(activity, R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		activity.onOptionsItemSelected(menuItem(activity, R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);

		assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_single)));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
		assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_off)));
		assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);

		// The player bar's indicators step on from the modes in force; a list expanded again keeps shuffle.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		// Refresh builds a new playlist object; the wait ends when the manager's current playlist
		// is no longer the one kept and the spinner has collapsed.
		activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
		assertTrue(host.await(() -> Radio209721_PlaylistManager.getCurrentPlaylist() != playing
				&& !MenuItemCompat.isActionViewExpanded(menuItem(activity, R.id.refresh)), WAIT));
		Playlist expanded = Radio209721_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		// One tap on the shuffle indicator turns SHUFFLE into SEQUENTIAL.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, expanded.shuffleMode);
		// From OFF, two taps on the repeat indicator reach ALL_TRACKS and a third returns to OFF.
		activity.findViewById(R.id.indicator_repeat).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, expanded.repeatMode);

		assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.goto_current_track)));
		// Go to current track must only show the no-current-track toast here, not move the list.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheTrackInfoDialogStatusTextAndListPosition() throws Exception {
		// Thirty stations make a list long enough to scroll to row 12 and check that position
		// after recreation.
		String[] files = new String[30];
		String[] titles = new String[30];
		for (int i = 0; i < 30; i++) {
			files[i] = STATION + "s" + i;
			titles[i] = "Station " + i;
		}
		savePlaylist(files, titles);
		ActivityController<Radio209721> controller = host.start(Radio209721.class, new Intent());
		assertTrue(host.await(() -> rows(controller.get()) == 30
				&& host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing, WAIT));
		Radio209721 activity = controller.get();
		((LinearLayoutManager) recycler(activity).getLayoutManager()).scrollToPositionWithOffset(12, 0);
		layout(recycler(activity));
		showTrackInfo(activity, 13);
		Dialog info = awaitInfoDialog();
		String title = text(info, R.id.title_text);
		String stats = text(info, R.id.shoutcast_text);

		// recreate destroys the activity and builds a new one from its saved state, as a rotation
		// does.
		controller.recreate();
		host.settle();
		Radio209721 rotated = controller.get();

		assertNotSame(activity, rotated);
		// Robolectric's showDialog keeps its dialogs out of the saved state; the test shows the
		// saved id as Activity.restoreManagedDialogs does (create, prepare, show)
		assertTrue(rotated.showingTrackInfo);
		rotated.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		// The restored dialog is a new object, yet it must show the same title and statistics as
		// before recreation.
		assertNotSame(info, restored);
		assertEquals(title, text(restored, R.id.title_text));
		assertEquals(stats, text(restored, R.id.shoutcast_text));
		// The player bar still shows the first station, which was playing before recreation.
		assertEquals("Station 0", text(rotated, R.id.track_title));
		assertTrue(host.await(() -> rows(rotated) == 30, WAIT));
		// Row 12 being the first fully visible row shows the scroll position survived recreation.
		assertEquals(12, ((LinearLayoutManager) recycler(rotated).getLayoutManager())
				.findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void stoppingTheScreenSavesItsExpandablePlaylist() {
		ActivityController<Radio209721> controller = host.start(Radio209721.class, new Intent());
		File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
		assertTrue(host.await(() -> rows(controller.get()) == 4 && saved.exists()
				&& !Radio209721_PlaylistManager.isSaving(host.app), WAIT));
		// Deleting the file saved at start lets the next save show up as the file existing again.
		assertTrue(saved.delete());

		// Pause and stop, without destroy, must be enough to save the playlist again.
		controller.pause().stop();

		assertTrue(host.await(saved::exists, WAIT));
	}

	private Radio209721 open(Intent intent) {
		Radio209721 activity = host.launch(Radio209721.class, intent);
		// Rows appear only after the playlist is loaded or expanded, so open waits for at least
		// one.
		assertTrue(host.await(() -> rows(activity) > 0, WAIT));
		return activity;
	}

	/**
	 * A saved playlist as the manager writes it, for the next LOAD.
	 */
	private void savePlaylist(String[] files, String[] titles) throws Exception {
		// Each description is the title plus " station", e.g. "Quiet FM station", as the info
		// dialog tests expect; every type is stream, so nothing needs expanding.
		String[] descriptions = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			descriptions[i] = titles[i] + " station";
			types[i] = "stream";
		}
		Playlist playlist = new Playlist.PlaylistBuilder(Radio209721.class.getName(), "Radio209721/radio_playlist_0")
				.addTracks(files, titles, descriptions, types).build();
		new Playlist.PlaylistFileStore(playlist).save(host.app, PLAYLIST_FILE);
	}

	/**
	 * Long-presses the row and picks Track info from its context menu; returns the dialog then
	 * showing.
	 */
	private Dialog showTrackInfo(Radio209721 activity, int position) {
		assertTrue(row(activity, position).performLongClick());
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of the row's context menu must be Track info; clickOnItem(0) then picks
		// it.
		MenuItem trackInfo = (MenuItem) menu.getListView().getAdapter().getItem(0);
		assertEquals(activity.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		return ShadowDialog.getLatestDialog();
	}

	private Dialog awaitInfoDialog() {
		assertTrue(host.await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Skips the progress dialog and waits for a showing dialog that has the info layout's
			// title view.
			return !(dialog instanceof ProgressDialog) && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		}, WAIT));
		return ShadowDialog.getLatestDialog();
	}

	private static MenuItem menuItem(Radio209721 activity, int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	private static RecyclerView recycler(Radio209721 activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private static TrackListAdapter adapter(Radio209721 activity) {
		return (TrackListAdapter) recycler(activity).getAdapter();
	}

	private static int rows(Radio209721 activity) {
		// Before an adapter is set the list counts as zero rows, so waits on rows can start right
		// after a launch.
		return adapter(activity) != null ? adapter(activity).getItemCount() : 0;
	}

	private static View row(Radio209721 activity, int position) {
		RecyclerView recycler = recycler(activity);
		layout(recycler);
		// A row off screen has no view holder; scrolling to it and laying out again creates one,
		// and if there is still none the next line throws NullPointerException.
		if (recycler.findViewHolderForAdapterPosition(position) == null) {
			recycler.scrollToPosition(position);
			layout(recycler);
		}
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Lays the list out now, as the next frame would.
	 */
	private static void layout(RecyclerView recycler) {
		// Measuring at the view's current width and height, both EXACTLY, lays it out at the same
		// size without waiting for a frame.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
		recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
	}

	private static String rowTitle(Radio209721 activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
	}

	private static String text(Radio209721 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
