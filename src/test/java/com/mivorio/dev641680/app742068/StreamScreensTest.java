/*
 * The parameterized runner builds one instance per row of screens(), passing the activity class
 * and its name. setUp reads that screen's title and three parallel arrays from resources named by
 * the name plus a fixed suffix, so expected titles, URIs and descriptions come from the app
 * itself. Each test launches through host, then taps views, picks menu items or opens the Track
 * info dialog, and polls host until playback or the dialog settles. The rotation tests also read
 * the screen's showingTrackInfo field by reflection.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the screens whose lists hold direct streams only (Radio209722, Radio209724,
 * Radio209725), through each screen as the app joins it, with the station stand-in running.
 * What a screen lists is read from its own resources.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamScreensTest {
	/**
	 * "{1}" labels each run with the row's second element, the screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Radio209722.class, "Radio209722" },
				{ Radio209724.class, "Radio209724" },
				{ Radio209725.class, "Radio209725" } });
	}

	private final Class<? extends Activity> screenClass;
	private final String name;
	@Rule
	public final Host host = new Host();
	/**
	 * Filled in setUp; index i of files, titles and descriptions all describe row i of the
	 * screen's list.
	 */
	private String screenTitle;
	private String[] files;
	private String[] titles;
	private String[] descriptions;

	public StreamScreensTest(Class<? extends Activity> screenClass, String name) {
		this.screenClass = screenClass;
		this.name = name;
	}

	@Before
	public void setUp() {
		Resources res = host.app.getResources();
		// For Radio209722 this looks up the string "Radio209722_activity_title"; a missing
		// resource gives id 0, and getString then throws.
		screenTitle = res.getString(res.getIdentifier(name + "_activity_title", "string", host.app.getPackageName()));
		files = array(res, "_track_files");
		titles = array(res, "_track_titles");
		descriptions = array(res, "_track_descriptions");
	}

	@Test
	public void opensWithItsStationsAndPlayerBarAndPlaysTheFirstStation() {
		Activity screen = host.launch(screenClass, new Intent());

		assertEquals(screenTitle, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(screenTitle, screen.getTitle().toString());
		// Every screen is expected to list exactly three stations.
		assertEquals(3, adapter(screen).getItemCount());
		assertEquals(titles[1], text(row(screen, 1).findViewById(R.id.row_title)));
		// Launched with a plain intent, the screen starts row 0 on its own.
		assertTrue(host.await(() -> playing(titles[0]), 15000));
		assertEquals(files[0], host.audioService.getCurrentItem().uri);
		assertEquals(titles[0], text(screen.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Nothing to expand: no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void playsByThePlayButtonAndByATappedRow() {
		// With fromNotification set the screen starts nothing, so the service is still stopped.
		Activity screen = host.launch(screenClass, new Intent().putExtra("fromNotification", true));
		assertTrue(host.audioService.isStopped());

		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> playing(titles[0]), 15000));

		row(screen, 2).performClick();
		assertTrue(host.await(() -> playing(titles[2]), 15000));
		assertEquals(titles[2], text(screen.findViewById(R.id.track_title)));

		// After a stop, the play button plays the row that was tapped.
		screen.findViewById(R.id.stop).performClick();
		assertTrue(host.await(() -> host.audioService.isStopped(), 15000));
		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> playing(titles[2]), 15000));
	}

	@Test
	public void pausesAndStopsByTheButtonsAndTheMenu() {
		Activity screen = host.launch(screenClass, new Intent());
		assertTrue(host.await(() -> playing(titles[0]), 15000));

		screen.findViewById(R.id.pause).performClick();
		assertTrue(host.await(() -> host.audioService.isPaused(), 15000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.stop).performClick();
		assertTrue(host.await(() -> host.audioService.isStopped(), 15000));
		assertEquals("", text(screen.findViewById(R.id.track_title)));

		screen.findViewById(R.id.play).performClick();
		assertTrue(host.await(() -> playing(titles[0]), 15000));
		// The options menu's stop must empty the title just as the button does.
		select(screen, R.id.stop);
		assertTrue(host.await(() -> host.audioService.isStopped(), 15000));
		assertEquals("", text(screen.findViewById(R.id.track_title)));
	}

	@Test
	public void showsTheStatsOfALiveStation() {
		Activity screen = host.launch(screenClass, new Intent());

		Dialog info = trackInfo(screen, 1);

		assertTrue(text(info.findViewById(R.id.title_text)).startsWith(titles[1]));
		assertTrue(text(info.findViewById(R.id.shoutcast_text)).startsWith(screen.getString(R.string.metadata_status_online)));
		// The stats text must end with the bitrate line for 128.
		assertTrue(text(info.findViewById(R.id.shoutcast_text)).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
		assertEquals(descriptions[1], text(info.findViewById(R.id.description_text)));
	}

	@Test
	public void showsNoStatsForAStationWhosePageIsNotStats() throws Exception {
		File folder = Files.createTempDirectory("station").toFile();
		File page = new File(folder, "7.html");
		Files.write(page.toPath(), "<html><body>Welcome</body></html>".getBytes("UTF-8"));
		StationServer other = StationServer.start(0, folder);
		try {
			Activity screen = host.launch(screenClass, new Intent());
			// The row's uri is swapped after launch to point at the second server; the test relies
			// on the lookup reading it when Track info is picked.
			adapter(screen).getItem(1).uri = "http://127.0.0.1:" + other.getPort() + "/stream/news";

			Dialog info = trackInfo(screen, 1);

			assertEquals(titles[1], text(info.findViewById(R.id.title_text)));
			assertEquals(descriptions[1], text(info.findViewById(R.id.description_text)));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			other.stop();
			// The page is deleted before its folder because File.delete does not remove a
			// non-empty directory.
			page.delete();
			folder.delete();
		}
	}

	@Test
	public void showsNoStatsWhenTheStationDoesNotAnswer() {
		Activity screen = host.launch(screenClass, new Intent());
		// Points row 2 at a port the test expects to find closed.
		adapter(screen).getItem(2).uri = "http://127.0.0.1:8729/stream/x";

		Dialog info = trackInfo(screen, 2);

		// The screens' stats listeners have no error path: the dialog opens without stats, no toast.
		assertEquals(titles[2], text(info.findViewById(R.id.title_text)));
		assertEquals(descriptions[2], text(info.findViewById(R.id.description_text)));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void setsShuffleAndRepeatModesAndHasNoCurrentTrackToGoTo() {
		Activity screen = host.launch(screenClass, new Intent());
		assertTrue(host.await(() -> playing(titles[0]), 15000));

		select(screen, R.id.shuffle_mode_on);
		select(screen, R.id.repeat_mode_single);
		// The expected text is the shuffle mode, a space, then the repeat mode.
		assertModes(screen, "SHUFFLE ONE_TRACK");
		select(screen, R.id.repeat_mode_all);
		assertModes(screen, "SHUFFLE ALL_TRACKS");
		select(screen, R.id.shuffle_mode_off);
		select(screen, R.id.repeat_mode_off);
		assertModes(screen, "SEQUENTIAL OFF");
		// The player bar's indicators step on from the modes in force.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertModes(screen, "SHUFFLE ONE_TRACK");
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertModes(screen, "SEQUENTIAL ALL_TRACKS");
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertModes(screen, "SEQUENTIAL OFF");

		select(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewStartOfTheScreenLeavesTheStationThatPlays() {
		Activity screen = host.launch(screenClass, new Intent());
		assertTrue(host.await(() -> playing(titles[0]), 15000));
		row(screen, 2).performClick();
		assertTrue(host.await(() -> playing(titles[2]), 15000));

		// Two more launches, the second with AutoPlayTrack 1; neither may switch away from row 2's
		// station.
		host.launch(screenClass, new Intent());
		host.launch(screenClass, new Intent().putExtra("AutoPlayTrack", 1));
		// Idles 300 ms so that any late start from these launches has time to show.
		host.await(() -> false, 300);

		assertTrue(playing(titles[2]));
	}

	// Android shows a screen's managed dialogs again after recreating it; Robolectric keeps none,
	// so after each rotation here the test shows the one that was up, as Android does.

	@Test
	public void keepsTheDialogAndTheStatusOnRotation() {
		// host.start returns the controller so that the test can recreate the activity.
		ActivityController<? extends Activity> controller = host.start(screenClass, new Intent());
		assertTrue(host.await(() -> playing(titles[0]), 15000));
		Dialog shown = trackInfo(controller.get(), 0);
		String title = text(shown.findViewById(R.id.title_text));
		String stats = text(shown.findViewById(R.id.shoutcast_text));

		controller.recreate();
		host.settle();
		Activity rotated = controller.get();
		assertTrue(showingTrackInfo(rotated));
		// Shows dialog 2 as Android would after the restore; the screen must fill it from its
		// saved state.
		rotated.showDialog(2);
		host.settle();

		Dialog info = shadowOf(rotated).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals(title, text(info.findViewById(R.id.title_text)));
		assertEquals(stats, text(info.findViewById(R.id.shoutcast_text)));
		assertTrue(title.startsWith(titles[0]));
		assertTrue(stats.startsWith(rotated.getString(R.string.metadata_status_online)));
		assertEquals(titles[0], text(rotated.findViewById(R.id.track_title)));
		// A rotation does not start the first station again.
		assertTrue(playing(titles[0]));
	}

	@Test
	public void goesOnWithALookupThatARotationInterrupts() throws Exception {
		// A station that takes the connection and says nothing until it is closed.
		ServerSocket slow = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		try {
			ActivityController<? extends Activity> controller = host.start(screenClass, new Intent());
			adapter(controller.get()).getItem(1).uri = "http://127.0.0.1:" + slow.getLocalPort() + "/stream/slow";
			// Picks the entry without waiting for the dialog, so the lookup is still pending when
			// the activity is recreated.
			pickTrackInfo(controller.get(), 1);
			host.settle();

			controller.recreate();
			host.settle();
			Activity rotated = controller.get();
			rotated.showDialog(3);
			// Closing the socket ends the connection the pending lookup waits on; the rotated
			// screen must still come to show Track info for row 1.
			slow.close();

			assertEquals(titles[1], text(awaitTrackInfo(rotated).findViewById(R.id.title_text)));
		} finally {
			// Closing a ServerSocket that is already closed does nothing, so this second close is
			// harmless.
			slow.close();
		}
	}

	private String[] array(Resources res, String suffix) {
		return res.getStringArray(res.getIdentifier(name + suffix, "array", host.app.getPackageName()));
	}

	private boolean playing(String title) {
		AudioItem item = host.audioService.getCurrentItem();
		// The null check keeps a Playing state without a current item from failing inside the
		// poll.
		return host.audioService.getPlaybackState() == AudioService.PlaybackState.Playing && item != null
				&& title.equals(item.title);
	}

	private void select(Activity screen, int id) {
		// Settles after each selection so the mode changes are done before assertModes reads them.
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
		host.settle();
	}

	/** The modes stored for the next start and those of the playlist the service plays. */
	private void assertModes(Activity screen, String modes) {
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", 0);
		// Both stored modes are joined with a space, so they can be compared against the same
		// string as the playlist's modes.
		assertEquals(modes, prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));
		Playlist playlist = host.audioService.getPlaylist();
		assertEquals(modes, playlist.shuffleMode + " " + playlist.repeatMode);
	}

	private static TrackListAdapter adapter(Activity screen) {
		return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static View row(Activity screen, int position) {
		// No scrolling happens here; with three rows all are laid out, and a missing holder would
		// fail with a NullPointerException.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The screen's own mark that its Track info dialog is up, which it saves over a rotation. */
	private static boolean showingTrackInfo(Activity screen) {
		try {
			// Read by reflection from the concrete class, since Activity declares no such member;
			// a screen without the field fails the test.
			return screen.getClass().getDeclaredField("showingTrackInfo").getBoolean(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Long-presses the row and picks Track info, the first entry of its context menu. */
	private void pickTrackInfo(Activity screen, int position) {
		assertTrue(row(screen, position).performLongClick());
		host.settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks that entry 0 really is Track info before clicking it by position.
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	private Dialog awaitTrackInfo(Activity screen) {
		// Waits for the screen's flag and for dialog 2 to exist and be showing, which covers both
		// a fresh open and a restore.
		assertTrue(host.await(() -> showingTrackInfo(screen) && shadowOf(screen).getDialogById(2) != null
				&& shadowOf(screen).getDialogById(2).isShowing(), 15000));
		return shadowOf(screen).getDialogById(2);
	}

	private Dialog trackInfo(Activity screen, int position) {
		pickTrackInfo(screen, position);
		return awaitTrackInfo(screen);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
