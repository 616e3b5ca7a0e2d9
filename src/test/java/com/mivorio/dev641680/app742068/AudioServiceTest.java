/*
 * The ShadowMediaPlayer create listener keeps the shadow of the latest player in player. Three
 * lists collect, in order, the state names, now-playing texts and error messages the service
 * broadcasts. setUp binds the service and settles, so service is set before any test runs. Each
 * test then plays through play or start and compares these sequences with the service's own
 * getters.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService as the screens do: binds it, hands it a playlist built from a screen's
 * arrays, starts it with its actions and listens to its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.mivorio.dev641680.app742068.";

	@Rule
	public final Host host = new Host();
	private AudioService service;
	private ShadowMediaPlayer player;
	private final List<String> states = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	@Before
	public void setUp() {
		// Each new MediaPlayer replaces the shadow, so player always refers to the one created
		// last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("STATE_CHANGED")) {
					states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
				} else if (intent.getAction().endsWith("TEXT_CHANGED")) {
					texts.add(intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
				} else {
					errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
				}
			}
		}, filter);
		// The bind intent carries the START action and player type 3, the same type play() sets
		// later.
		host.app.bindService(new Intent(PREFIX + "audio.action.START", null, host.app, AudioService.class)
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 3), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Lets the binding complete, so onServiceConnected has stored service before a test uses
		// it.
		host.settle();
	}

	/** Radio209722's playlist, built as the screen builds it from its arrays. */
	private Playlist stations() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.name = "Radio209722/radio_playlist_1";
		builder.addTracks(host.app, R.array.Radio209722_track_files, R.array.Radio209722_track_titles,
				R.array.Radio209722_track_descriptions, R.array.Radio209722_track_types);
		// The owner class is the one the notification's tap intent opens, as playsTheTappedStation
		// checks.
		builder.ownerClassName = Radio209722.class.getName();
		return builder.build();
	}

	/** What a screen does when a row is tapped. */
	private void play(Playlist playlist, int index) {
		// The current index is set before the service receives the playlist. Autoplay is switched
		// off before the play action is started.
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		service.playerType = 3;
		service.setAutoPlay(false);
		start(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", index));
	}

	private void start(String action) {
		start(new Intent(action));
	}

	private void start(Intent intent) {
		host.app.startService(intent.setClass(host.app, AudioService.class));
		// Settles after every start, so all broadcasts are recorded before the next step or
		// assertion.
		host.settle();
	}

	@Test
	public void playsTheTappedStation() {
		Playlist playlist = stations();
		play(playlist, 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(Arrays.asList("City News"), texts);
		assertEquals("City News", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// The foreground notification's content intent must open Radio209722 with fromNotification
		// set to true.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Radio209722.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesAndResumes() {
		Playlist playlist = stations();
		play(playlist, 0);
		start(service.getPauseAction());
		assertTrue(service.isPaused());

		// Resuming sends the play action again for the current index. A second Preparing must not
		// appear.
		start(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex()));

		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
		assertTrue(player.isReallyPlaying());
	}

	@Test
	public void stops() {
		play(stations(), 0);
		start(service.getStopAction());

		assertEquals("Stopped", states.get(states.size() - 1));
		assertFalse(service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(host.app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousGoRoundTheList() {
		play(stations(), 2);
		start(service.getNextAction());
		start(service.getPreviousAction());
		start(service.getPreviousAction());

		// The list holds three stations (0 Rock Station, 1 City News, 2 Chill Out). From 2, next
		// wraps to 0, previous wraps back to 2, and previous again goes to 1.
		assertEquals(Arrays.asList("Chill Out", "Rock Station", "Chill Out", "City News"), texts);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void theLastTrackEndsPlaybackUnlessRepeatingAll() {
		Playlist playlist = stations();
		play(playlist, 2);
		// Simulates the end of the last track. With the default repeat mode, the service stops.
		player.invokeCompletionListener();
		host.settle();
		assertTrue(service.isStopped());

		// With ALL_TRACKS, finishing index 2 wraps to index 0, "Rock Station", and playback
		// continues.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(playlist, 2);
		player.invokeCompletionListener();
		host.settle();

		assertEquals("Rock Station", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void playsFromAPendingIntentOnceTheManagerHasLoadedThePlaylist() throws Exception {
		// The playlist is written to a file so that the playlist manager's load intent can read it
		// back.
		new Playlist.PlaylistFileStore(stations()).save(host.app, "Radio209722_playlist.json");
		Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		intent.putExtra(PREFIX + "extra.PLAYLIST_ID", Radio209722.class.getName());
		intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Radio209722_PlaylistManager.getActionPrefix());
		intent.putExtra(PREFIX + "extra.TITLE", "Chill Out");
		// Each PendingIntent gets its own request code from RequestCodes.next(), so it does not
		// match an earlier one made with the same code and an equal intent.
		intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(),
				Radio209722_PlaylistManager.createLoadIntent(host.app, "Radio209722_playlist.json"), 0));
		// Sent as a PendingIntent, the way a notification would send it, with no bound screen
		// handing over a playlist.
		PendingIntent.getService(host.app, RequestCodes.next(), intent, 0).send();

		assertTrue(host.await(() -> service.getPlaybackState() == AudioService.PlaybackState.Playing, 15000));
		assertEquals(Radio209722.class.getName(), service.getPlaylist().id);
		assertEquals("Chill Out", service.getNowPlayingText());
	}

	@Test
	public void aStationThatCannotBeOpenedIsReported() {
		Playlist playlist = stations();
		// Makes opening item 0's path throw IOException, so preparing fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemPath(0)), new IOException("unreachable"));
		play(playlist, 0);

		assertEquals(Arrays.asList(host.app.getString(R.string.error_unable_to_play_track)), errors);
		// Exactly one error is reported, with the unable-to-play text, and the state goes from
		// Preparing straight to Stopped.
		assertEquals(Arrays.asList("Preparing", "Stopped"), states);
	}
}
