package com.mivorio.dev641680.app742068;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist a screen hands it, with MediaPlayer. Screens bind it to
 * read its state and start it with the play, pause, stop, previous and next actions; every change
 * goes out as a local broadcast. It stays in the foreground while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Sent by name in extra.STATE.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev641680.app742068.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service; set, cleared and read on the main thread only.
	 */
	private static AudioService instance;

	/**
	 * The PLAYER_TYPE of the last bind or start, echoed in STATE_CHANGED.
	 */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	/**
	 * A PLAY for a playlist this service doesn't hold waits here until the playlist manager has
	 * loaded it.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private final Runnable positionTicker = new Runnable() {
		public void run() {
			if (state == PlaybackState.Playing) {
				final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id))) {
					loadPlaylist(playlistId, trackIndex, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
				} else {
					play(trackIndex);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				if (state == PlaybackState.Playing) {
					mediaPlayer.pause();
					setState(PlaybackState.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stopPlayback();
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					playlist.previous();
					startCurrentTrack();
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					startCurrentTrack();
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager on its worker thread once it has read a playlist.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called by a playlist manager on its worker thread once it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist loadedPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (instance != null) {
					instance.playPendingTrack(loadedPlaylist);
				}
			}
		});
	}

	private void playPendingTrack(final Playlist loadedPlaylist) {
		if (loadedPlaylist != null && pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
			pendingPlaylistId = null;
			setPlaylist(loadedPlaylist);
			play(pendingTrackIndex);
		}
	}

	private void loadPlaylist(final String playlistId, final int trackIndex, final PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;
		try {
			if (loadIntent != null) {
				loadIntent.send();
				return;
			}
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		pendingPlaylistId = null;
		sendError(getString(R.string.error_no_playlist));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The playlist takes over the player state; one that is replaced counts as stopped. With
	 * auto-play on, a new playlist starts playing at its current track.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		final Playlist oldPlaylist = playlist;
		if (oldPlaylist != null && oldPlaylist != newPlaylist) {
			oldPlaylist.playerState = PlaybackState.Stopped;
		}
		playlist = newPlaylist;
		if (newPlaylist != null) {
			newPlaylist.playerState = state;
			if (autoPlay && newPlaylist != oldPlaylist) {
				play(newPlaylist.getCurrentIndex());
			}
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/**
	 * The track in the player, null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		final AudioItem item = currentItem;
		return (item != null && item.title != null && item.title.length() > 0) ? item.title : getString(R.string.no_track);
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * Milliseconds into the track, or -1 before it is prepared.
	 */
	public int getPosition() {
		return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Also true while the track is being prepared.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True when the track comes over the network rather than from a file or an asset.
	 */
	public boolean isStreaming() {
		final AudioItem item = currentItem;
		return item != null && item.isRemote();
	}

	/**
	 * The playlist's mode, or the one the screens stored when there is no playlist.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		return Playlist.ShuffleMode.valueOf(getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Releases the player and drops a play waiting for its playlist; the service stops once no
	 * screen is bound.
	 */
	public void stopPlayback() {
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * An index that isn't valid means the playlist's current track, or the first one. The track
	 * already in the player resumes when paused and is left alone otherwise.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (! playlist.isValidIndex(trackIndex)) {
			trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			sendError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		playlist.setCurrentIndex(trackIndex);
		if (mediaPlayer != null && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startCurrentTrack();
	}

	/**
	 * Prepares the playlist's current track; without one, playback stops.
	 */
	private void startCurrentTrack() {
		final AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stopPlayback();
			return;
		}
		releasePlayer();
		currentItem = item;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		final Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(textIntent);
		try {
			if (item.isAsset()) {
				// Assets lie in the playlist's folder, as the screens open them.
				final String folder = playlist.folder;
				final AssetFileDescriptor descriptor = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			playbackFailed();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (player == mediaPlayer) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * The playlist picks the next track by its repeat and shuffle modes.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (player == mediaPlayer && playlist != null) {
			playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
			startCurrentTrack();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (player == mediaPlayer) {
			playbackFailed();
		}
		return true;
	}

	private void playbackFailed() {
		stopPlayback();
		sendError(getString(R.string.error_unable_to_play_track));
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		currentItem = null;
	}

	/**
	 * Keeps the playlist's state in step, ticks the position while playing, holds the foreground
	 * while a track is under way and tells the screens.
	 */
	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) {
			handler.post(positionTicker);
		}
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			showNotification();
		} else {
			stopForeground(newState == PlaybackState.Stopped);
		}
		final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shows the track; a tap opens the screen that owns the playlist, as from a notification.
	 */
	private void showNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null && playlist.id != null) {
			final Intent activityIntent = new Intent().setClassName(this, playlist.id);
			activityIntent.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private void sendError(final String message) {
		final Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
