/*
 * Drives a radio-style track list screen: it builds or loads a playlist, shows it in a
 * RecyclerView, and hands playback to a bound AudioService through playlist calls and start
 * intents. Service state reaches the screen two ways: direct calls on the bound service
 * (updateNowPlaying and a one-second progress poller), and local broadcasts handled by
 * AudioServiceReceiver, which ignores everything while the service holds another playlist. Loading
 * and expanding the playlist run in a separate playlist manager service, whose result broadcasts
 * replace the playlist field and sync it to the audio service. Binding and receiver registration
 * happen in onStart and are undone in onStop. Context menus add track info dialogs, ringtone
 * setting behind permission prompts, sharing, and cache download actions.
 */
package com.mivorio.dev641680.app742068;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The activity is the click listener for its own control buttons and the track-click and
 * context-menu listener for the TrackListAdapter it creates in refreshTrackList. All user input
 * therefore arrives at methods of this one class.
 */
public class Shoutcastradio_1589828062_7d4c902095 extends com.mivorio.dev641680.app742068.MivorioActivity implements android.view.View.OnClickListener, com.mivorio.dev641680.app742068.TrackListAdapter.TrackClickListener, com.mivorio.dev641680.app742068.TrackListAdapter.TrackContextMenuListener {

	private static boolean firstRun = true;
	
	/**
	 * Set only by audioServiceConnection and cleared in onDestroy. Binding is asynchronous, so
	 * every use checks it for null.
	 */
	private com.mivorio.dev641680.app742068.AudioService audioService;
	private android.widget.TextView timeCurrentView;
	private android.widget.TextView trackTitleView;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private android.widget.ImageButton stopButton;
	private android.widget.SeekBar seekBar;
	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and compared with
	 * the no_track string to decide whether a stopped state blanks the title.
	 */
	private String statusText;
	private android.widget.Toast toast = null;
	private int foregroundColor = 0xDFFFFFFF; // Toolbar text color
	private int accentColor     = 0xDFFFFFFF;
	
	/**
	 * Set when bindService has been called but onServiceConnected may not have run yet. This stops
	 * onStart from binding twice and lets onStop unbind a bind that is still pending.
	 */
	private boolean serviceBindRequested = false;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Carry a ringtone request across the permission dialog and the write-settings screen, with -1
	 * meaning none. pendingRingtoneType holds a menu group id (1, 2 or 3), not a RingtoneManager
	 * type, and also serves as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex   = -1;
	private boolean retainedForConfigChange;
	private static com.mivorio.dev641680.app742068.MivorioActivity.ParentChecker parentChecker = new com.mivorio.dev641680.app742068.MivorioActivity.ParentChecker();
	/**
	 * True when the track resource arrays describe a playlist the playlist manager must expand. In
	 * onCreate it decides between asking the manager for the playlist and building it locally.
	 */
	private boolean playlistExpandable;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	/**
	 * Keeps the refresh menu item. When false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to expand the refresh action made before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Toggled by the blink runnable, which applies the value from before the toggle, so the view
	 * alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible = false;
	protected android.support.v7.widget.RecyclerView recyclerView;
	private com.mivorio.dev641680.app742068.Playlist playlist;
	/**
	 * Index from the AutoPlayTrack extra, read only on a fresh create; -1 means none. The first of
	 * onServiceConnected or refreshTrackList that runs with both a playlist and a service consumes
	 * it.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean pendingAutoPlay;
	
	/**
	 * Built on the thread that constructs the activity, so runnables posted to it from task
	 * callbacks run on the UI thread.
	 */
	private final android.os.Handler handler = new android.os.Handler();
	
	private int swatchColor;
	private int lastRotation = -1;
	
	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private com.mivorio.dev641680.app742068.PlayerType preferredPlayerType = com.mivorio.dev641680.app742068.PlayerType.STREAM;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.CacheSyncTask cacheSyncTask;
	
	/**
	 * Reconciles cache records with the files on disk and with the service's playback state for
	 * each playlist item, on a background thread. The owner field must be set before execute. The
	 * task returns Boolean.TRUE when any record changed, so that onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends android.os.AsyncTask {

		com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095 owner;

		@Override
		protected final Object doInBackground(Object params[]) {
			// Becomes true on any record change. Starting a queued download alone does not set it.
			boolean modified = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				final boolean cacheEnabled = com.mivorio.dev641680.app742068.CacheSettings.isCacheEnabled();
				final boolean queueEnabled = com.mivorio.dev641680.app742068.CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// When the service holds a different playlist, the current item is
					// AudioItem.empty(), so isCurrent compares against that instead of a real
					// track.
					final boolean sameCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final com.mivorio.dev641680.app742068.AudioItem currentItem = (sameCurrentPlaylist) ?
						owner.audioService.getCurrentItem() : com.mivorio.dev641680.app742068.AudioItem.empty();
					final int playlistLength = owner.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the pass between items.
					for (int i = 0; i < playlistLength && !isCancelled(); i++) {
						final com.mivorio.dev641680.app742068.AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.containsItem(uri)) {
								final com.mivorio.dev641680.app742068.CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// A saved record is unmarked when caching is off or its file is
								// gone. A DOWNLOADED but unsaved record is promoted to saved if
								// its file exists, and otherwise reset to NONE. For example, with
								// caching disabled a saved record gets setSaved false and modified
								// becomes true.
								if (cacheItem.saved) {
									if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setSaved(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == com.mivorio.dev641680.app742068.CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setSaved(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, com.mivorio.dev641680.app742068.CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// Queued items start downloading only when auto-download is on and
								// the item is a downloadable, non-live source. A PLAYING or
								// STREAMING record for anything other than the service's current
								// track is marked STOPPED.
								final com.mivorio.dev641680.app742068.CacheItem.CacheState state = cacheItem.state;
								if (queueEnabled && state == com.mivorio.dev641680.app742068.CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.source.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if (state == com.mivorio.dev641680.app742068.CacheItem.CacheState.PLAYING ||
									state == com.mivorio.dev641680.app742068.CacheItem.CacheState.STREAMING) {
									if (! sameCurrentPlaylist || ! isCurrent) {
										owner.audioCacheService.setStatus(uri, com.mivorio.dev641680.app742068.CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's status is then overwritten from the live service
							// state: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped service leaves the status as it is.
							if (sameCurrentPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, com.mivorio.dev641680.app742068.CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, com.mivorio.dev641680.app742068.CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, com.mivorio.dev641680.app742068.CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file-presence checks run, and queued and
					// playing states are left as they are.
					final int playlistLength = owner.playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++) {
						final com.mivorio.dev641680.app742068.AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (owner.audioCacheService.containsItem(uri)) {
								final com.mivorio.dev641680.app742068.CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setSaved(uri, false);
										modified = true;
									}
								} else if (cacheItem.state == com.mivorio.dev641680.app742068.CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setSaved(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, com.mivorio.dev641680.app742068.CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return (modified) ? Boolean.TRUE : Boolean.FALSE;
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast relies on doInBackground returning a Boolean. A cancelled task skips the
			// redraw.
			final Boolean changed = (Boolean) result;
			if (! isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
				final android.support.v7.widget.RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Service Connections & Receivers
	 */
	
	private boolean audioServiceBound = false;
	/**
	 * Binding hands back a ServiceBinder whose serviceRef holds the AudioService.
	 * audioService stays null until this runs.
	 */
	private android.content.ServiceConnection audioServiceConnection = new android.content.ServiceConnection() {
		@Override
		public void onServiceConnected(android.content.ComponentName className, android.os.IBinder rawBinder) {
			// The cast expects the binder to be a ServiceBinder. audioService can still be null
			// after the get, so the steps below check it.
			final com.mivorio.dev641680.app742068.ServiceBinder binder = (com.mivorio.dev641680.app742068.ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			updateNowPlaying();
			// A paused service restarts the blinking of the time view, which onStop halted.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// An empty service playlist receives this one. A matching service playlist replaces
			// the local copy, so the list and the service share one object and keep the service's
			// current index. A different, non-empty service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					com.mivorio.dev641680.app742068.TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play waits for the connection because playTrack needs the service. An index
				// from the AutoPlayTrack extra takes precedence over pendingAutoPlay, which plays
				// track 0. Both are cleared so a later reconnect doesn't play again. As in
				// refreshTrackList, auto-play never interrupts the service.
				final boolean mayPlay = audioService.isStopped() ||
						(audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					if (mayPlay) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(android.content.ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			audioServiceBound = false;
		}
	};
	
	/**
	 * Alternates the time view between visible and invisible while playback is paused. Service
	 * callbacks and receivers start and stop it, and each stop site sets the view back to VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility((timeBlinkVisible) ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
						timeBlinkVisible = ! timeBlinkVisible;
					}
				}
			} 
	 );
	
	/**
	 * Registered through LocalBroadcastManager in onStart and unregistered in onStop, so it
	 * updates views only while the activity is started.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				// ignore messages about a different playlist
				return;
			}
			if ("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant. Enum.valueOf throws
				// for any other string, null included.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing resets the seek bar and the time to zero and shows the pause
					// button as if the track were already playing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(android.view.View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// onStop nulls seekBar, so it is looked up again here. The title is cleared
					// unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(android.view.View.VISIBLE);
						}
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing refreshes the title and time through updateNowPlaying, which
						// also starts the progress poller.
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(android.view.View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// After any state change the list is redrawn so rows can reflect the new state.
				// This relies on recyclerView having been set in onCreate.
				final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing, which shows as 0:00.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. With the service stopped, a title other than no_track
				// is blanked instead of showing the new text.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev641680.app742068.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
				// A missing message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Cache Service Connection
	 */
	
	private com.mivorio.dev641680.app742068.AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * On connect, the cache service is pointed at audio_cache.dat and then given this activity's
	 * own cache file to merge, in that order.
	 */
	private android.content.ServiceConnection cacheServiceConnection = new android.content.ServiceConnection() {

		@Override
		public void onServiceConnected(android.content.ComponentName className, android.os.IBinder rawBinder) {
			final com.mivorio.dev641680.app742068.ServiceBinder binder = (com.mivorio.dev641680.app742068.ServiceBinder) rawBinder;
			audioCacheService = (com.mivorio.dev641680.app742068.AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Shoutcastradio_1589828062_7d4c902095_cache.dat");
		}

		@Override
		public void onServiceDisconnected(android.content.ComponentName className) {
			cacheServiceBound = false;
			// Dropping the listener with the connection means it is not kept past the disconnect.
			cacheListener = null;
		}
	
	};
	
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// This event does not currently have any effect on the audio activity
		}
		
	}
	
	private com.mivorio.dev641680.app742068.AudioCacheInterface cacheListener;
	
	/**
	 * Registered in onStart for the ringtone service's two result actions, next to the audio
	 * receiver.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Progress updater
	 */
	
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated, and the re-post goes
					// through timeCurrentView instead.
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Playlist Manager Receiver
	 */
	
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is computed before playlist is replaced, so it compares the service with
				// the old playlist. It is also true when the service has no playlist yet.
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode is reset to OFF for each loaded playlist, while shuffle carries over
				// from the old playlist or the service, because getCurrentShuffleMode runs before
				// the swap.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				final Playlist loadedPlaylist = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Only LOADED writes the playlist back to file here. The expand request
					// already asks the manager to save afterwards.
					savePlaylistFile();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// As in onServiceConnected, a paused service restarts the blinking once this
					// playlist is known to be the service's.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was found, so it is built by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				final Playlist loadedPlaylist = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress stops even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					switch (com.mivorio.dev641680.app742068.PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track when it is the same playlist.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			final Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.prepare();
				// matches compares the service playlist with the activity's current playlist
				// field, while isSamePlaylist compares it with the loaded one. When it matches
				// neither, the method returns and the service keeps its playlist.
				if (! currentServicePlaylist.matches(playlist)) {
					if (! currentServicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentIndex = currentServicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise that item is looked up in the loaded playlist, first with
					// indexOf and then by uri. For example, a service playing uri X at index 4,
					// with a loaded list holding X at index 2, gives current index 2.
					if (currentIndex == -1 || ! AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							currentIndex = loadedPlaylist.indexOf(audioServiceItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not found (-1) leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			// Except after the early return above, the service ends up holding the loaded
			// playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Returns false for an unbound cache service or a null or empty name, so callers treat those
	 * cases as a missing file.
	 */
	private boolean cacheFileExists(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new java.io.File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Overrides for base activity behavior
	 */
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarTextColor) {
		// A swatch of -1 means none, in which case only the text colors are applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final android.widget.LinearLayout playerControlsLayout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
			if (playerControlsLayout != null) {
				playerControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(toolbarTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1589828062_7d4c902095_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * State maintenance
	 */
	
	int themeResId = -1;
	/**
	 * True while track info dialog 2 is showing. It is saved so the dialog reappears after
	 * recreation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private android.view.View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	com.mivorio.dev641680.app742068.AudioItem pendingTrackItem;
	com.mivorio.dev641680.app742068.TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the station query in onPrepareDialog. It is
	 * saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadUrl;
	
	/**
	 * Lifecycle methods
	 */
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1589828062_7d4c902095_activity_title);
		// The controls stub is inflated with NO_ID so the inflated layout keeps its own ids. The
		// play, pause and stop lookups that follow rely on those ids.
		final android.view.ViewStub playerControlsStub = (android.view.ViewStub) findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.radio_controls);
			playerControlsStub.setInflatedId(android.view.View.NO_ID);
			final android.view.View view = playerControlsStub.inflate();
			if (view == null) {
				playerControlsStub.setVisibility(android.view.View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// The layout must contain the recycler view, because several methods call getAdapter on
		// recyclerView without a null check.
		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// themeResId is looked up only once per instance.
		if (themeResId == -1) {
			themeResId = com.mivorio.dev641680.app742068.AppUtils.getThemeResId(this);
		}
		boolean restoredTrackInfoShowing = false;
		// Restores dialog state, status text and menu flags after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (com.mivorio.dev641680.app742068.AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a lookup was running, which also sets the cache age
			// below to zero.
			if (pendingTrackItem != null) {
				restoredTrackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final android.content.Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// Auto-play is taken from the intent only on a fresh start, so recreating the activity
			// after rotation does not play the track again.
			autoPlayTrackIndex = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is not already loading, the playlist is either requested from it
		// (expandable case) or built at once from resource arrays. While it is loading, the result
		// arrives later through PlaylistManagerReceiver.
		if (! Shoutcastradio_1589828062_7d4c902095_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1589828062_7d4c902095_track_types, R.array.Shoutcastradio_1589828062_7d4c902095_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// one day, unless track info is being shown or fetched
				final long cacheAge = (showingTrackInfo || restoredTrackInfoShowing) ? 0L : 86400000L; 
				final android.content.Intent loadIntent = new android.content.Intent("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.action.LOAD",
						null, this, Shoutcastradio_1589828062_7d4c902095_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Shoutcastradio_1589828062_7d4c902095_playlist.json");
				// The manager gets the maximum age of the stored playlist file, in milliseconds.
				loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
				startService(loadIntent);
			} else {
				// A non-expandable playlist is built right away from the files, titles,
				// descriptions and types arrays and shown at once.
				final com.mivorio.dev641680.app742068.Playlist.PlaylistBuilder playlistBuilder = new com.mivorio.dev641680.app742068.Playlist.PlaylistBuilder(this); 
				playlistBuilder.name = "Shoutcastradio_1589828062_7d4c902095/radio_playlist_4";
				final com.mivorio.dev641680.app742068.Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Shoutcastradio_1589828062_7d4c902095_track_files, R.array.Shoutcastradio_1589828062_7d4c902095_track_titles,
						R.array.Shoutcastradio_1589828062_7d4c902095_track_descriptions, R.array.Shoutcastradio_1589828062_7d4c902095_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;	
				tracksBuilder.shuffleMode = getCurrentShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		} else {
			// After recreation these flags come from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1589828062_7d4c902095_track_types, R.array.Shoutcastradio_1589828062_7d4c902095_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1589828062_7d4c902095_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
		
		final android.view.Display defaultDisplay = ((android.view.WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// The rotation at creation is recorded in lastRotation.
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColor take the colors from the toolbar theme.
		applyThemeColor(-1);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		// Binds only once per start cycle. The START intent carries the player type so the service
		// starts with it.
		if (! audioServiceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			final android.content.Intent bindIntent = new android.content.Intent("com.mivorio.dev641680.app742068.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so each start cycle registers exactly once.
		if (audioServiceReceiver == null) {
			final android.content.IntentFilter filter = new android.content.IntentFilter("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev641680.app742068.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			final android.content.IntentFilter filter = new android.content.IntentFilter(
					"com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final android.content.IntentFilter filter = new android.content.IntentFilter(
					"com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This runs before the service connects, so with audioService still null it does nothing;
		// onServiceConnected calls it again.
		updateNowPlaying();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for an expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are stored at every pause, so restoreListPosition
		// can return to them.
		saveListPosition();
		retainedForConfigChange = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// A playlist that came from the manager is saved on stop unless a save is already under
		// way.
		if (playlistExpandable && ! Shoutcastradio_1589828062_7d4c902095_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that is still pending. Both flags are reset so the next
		// onStart binds again.
		if (audioServiceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping cached views makes setTrackTitle and the Stopped handler look them up again,
		// and lets updateNowPlaying set the title afresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		// The service connection restarts the blinking on the next start.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	public void onDestroy() {
		// A running info lookup is cancelled so it cannot report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * State storing
	 */
	
	@Override
	public void onSaveInstanceState(final android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is saved only while a lookup is running, and its presence on restore
		// drives the cache age in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Base implementations
	 */
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Track info dialog management
	 */
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info and dialog 3 is a progress dialog shown while the info is
		// fetched. onPrepareDialog fills both.
		Dialog dialog = null;
		switch (id) {
			case 2:
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// fields.
				trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

						public void onClick(android.content.DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

						public void onCancel(android.content.DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					})
					.create();
				break;
			case 3:
				dialog = new android.app.ProgressDialog(this);
				((android.app.ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((android.app.ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(
					new android.content.DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the task and removes the
							// dialog, so the next showDialog(3) creates it afresh.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
						
					} 
				);

				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional field shows its heading, divider line and text only when non-empty.
		// Otherwise all three are set to GONE, so empty fields take no space.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final android.widget.TextView titleText = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final android.widget.TextView artistText = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(android.view.View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(android.view.View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(android.view.View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(android.view.View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(android.view.View.GONE);
					}
				}
				android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
				final android.widget.TextView albumText = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(android.view.View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(android.view.View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(android.view.View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(android.view.View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(android.view.View.GONE);
					}
				}
				android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
				final android.widget.TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(android.view.View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(android.view.View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(android.view.View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(android.view.View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(android.view.View.GONE);
					}
				}
				android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final android.widget.TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(android.view.View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(android.view.View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(android.view.View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(android.view.View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(android.view.View.GONE);
					}
				}
				android.view.View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final android.widget.TextView descriptionText = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(android.view.View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(android.view.View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(android.view.View.VISIBLE);
						// The scroll is posted so it runs after layout, once the description text
						// has been measured and the saved offset can apply.
						final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							} );
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(android.view.View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(android.view.View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(android.view.View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts a lookup every time. A live stream queries the station
			// only when its uri differs from lastBadUrl. Otherwise its info is shown at once with
			// empty stats.
			final com.mivorio.dev641680.app742068.AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
						pendingTrackItem = audioItem;
						com.mivorio.dev641680.app742068.ShoutcastInfoCallback callback = new com.mivorio.dev641680.app742068.ShoutcastInfoCallback(this, audioItem);
						final com.mivorio.dev641680.app742068.ShoutcastInfoTask shoutcastInfoTask = new com.mivorio.dev641680.app742068.ShoutcastInfoTask(callback);
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ListenerStats.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					final com.mivorio.dev641680.app742068.FileInfoCallback callback = new com.mivorio.dev641680.app742068.FileInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							// Asset names are relative to the playlist folder when one is set. For
							// example, folder music and uri a.mp3 open music/a.mp3.
							String assetName = audioItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName =  folder + "/" + assetName;
							}
							assetInfoTask.execute(new android.content.res.AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (java.io.IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new com.mivorio.dev641680.app742068.TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						// Non-asset local items are read by FileMetadataTask from their uri.
						final FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(new String[] { audioItem.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, a PendingTrackRunnable is posted instead of starting a
				// lookup.
				handler.post(new com.mivorio.dev641680.app742068.PendingTrackRunnable(this));
			}
		}
	}

	/**
	 * Lookup callbacks call this with their results. Task state is cleared at once, and the dialog
	 * swap is posted to the handler so it runs on the UI thread: dialog 3 is removed and dialog 2
	 * is shown.
	 */
	protected void showTrackInfo(final com.mivorio.dev641680.app742068.AudioItem audioItem, final com.mivorio.dev641680.app742068.ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String infoText = null;
					// Stats are compared by reference with ListenerStats.empty(), so only a
					// distinct stats object builds listener text. For example, title Song with
					// station name N gives the title Song, a blank line, then N.
					if (stats != null && stats != com.mivorio.dev641680.app742068.ListenerStats.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						    trackInfoTitle = (stats.getName().length() > 0) 
									? audioItem.title + lineSeparator + lineSeparator + stats.getName() : audioItem.title;
						    // A nonzero status shows online and zero shows offline, followed by
						    // lines for current and unique listeners, peak, maximum and bitrate.
						    infoText = getString((stats.status != 0) ? R.string.metadata_status_online : 
						    	R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, stats.bitrate);		
					} else {
						trackInfoTitle = audioItem.title;
						infoText = "";
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(audioItem.uri);
				}
				
			} );
		}
	}
	
	/**
	 * True only for a non-null url that differs from lastBadUrl. A null url gives false.
	 */
	private boolean isNewBadUrl(final String url) {
		boolean isNewBadUrl = false;
		if (url != null && ! url.equals(lastBadUrl)) {
			isNewBadUrl = true;
		}
		return isNewBadUrl;
	}
	
	/**
	 * Track context menu management
	 */

	@Override
	public final void onTrackClick(final int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(final android.view.ContextMenu menu, final int trackIndex) {
		// Only a valid index gets a menu, and the info entry also needs a real item. Each entry
		// carries the track index as its item id and the action as its group id, which
		// onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_INFO_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);	
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs hasCellularConnection, which checks for phone
			// hardware.
			if (ringtoneEnabled && hasCellularConnection()) {
				menu.add(AUDIO_RINGTONE_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);	
			}
			if (notificationEnabled) {
				menu.add(AUDIO_NOTIFICATION_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_ALARM_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_SHARE_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Group ids double as action codes. Ids 1 to 3 also serve as requestRingtone keys and as
	 * permission request codes.
	 */
	private static final int AUDIO_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
	private static final int AUDIO_ALARM_GROUP_ID = 3;
	private static final int AUDIO_SHARE_GROUP_ID = 4;
	private static final int AUDIO_INFO_GROUP_ID = 6;
	private static final int AUDIO_DOWNLOAD_GROUP_ID = 11;
	private static final int AUDIO_QUEUE_DOWNLOAD_GROUP_ID = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int AUDIO_PLAY_GROUP_ID = 14;
	private static final int AUDIO_PLAY_POSITION_GROUP_ID = 15;
	private static final int AUDIO_PAUSE_GROUP_ID = 16;
	private static final int AUDIO_STOP_GROUP_ID = 17;
	private static final int AUDIO_CLEAR_GROUP_ID = 18;
	private static final int AUDIO_DELETE_GROUP_ID = 19;
	
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// The item id is the track index; -1 falls through to super.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case AUDIO_RINGTONE_GROUP_ID:
					if (ringtoneEnabled) {
						// canWriteSettings is false only on API 23 and later without the user's
						// grant. requestWriteSettings stores the request and resumes it from
						// onActivityResult.
						if (canWriteSettings()) {
							requestRingtone(AUDIO_RINGTONE_GROUP_ID, trackIndex);
						} else {
							requestWriteSettings(AUDIO_RINGTONE_GROUP_ID, trackIndex);
						}
					}
					break;
				case AUDIO_NOTIFICATION_GROUP_ID:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtone(AUDIO_NOTIFICATION_GROUP_ID, trackIndex);
						} else {
							requestWriteSettings(AUDIO_NOTIFICATION_GROUP_ID, trackIndex);
						}
					}
					break;
				case AUDIO_ALARM_GROUP_ID:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtone(AUDIO_ALARM_GROUP_ID, trackIndex);
						} else {
							requestWriteSettings(AUDIO_ALARM_GROUP_ID, trackIndex);
						}
					}
					break;
				case AUDIO_SHARE_GROUP_ID:
					if (shareEnabled) {
						android.content.Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = getNowPlayingText(audioItem);
								// An item with no text yields exactly the listening_to prefix with
								// an empty argument, and that case is replaced by the app name.
								if (text.equals(getString(R.string.listening_to, ""))) {
									text = getString(R.string.listening_to, com.mivorio.dev641680.app742068.AppUtils.getAppName(this, themeResId));
								}
								shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case AUDIO_INFO_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The item is stored before showDialog(3), whose prepare step reads it
							// to start the lookup.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case AUDIO_DOWNLOAD_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
							// Builds a PLAY PendingIntent for this track and playlist, with a
							// nested PendingIntent that reloads the playlist file. It is handed to
							// the cache service directly when bound, or otherwise as the
							// AUTOPLAY_INTENT extra of a DOWNLOAD start intent. Separate request
							// codes from RequestCodes.next keep the two PendingIntents apart.
							final int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							final String trackTitle = audioItem.title;
							final Intent playActionIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.PLAY", null, this, AudioService.class);
							playActionIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", trackIndex);
							playActionIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playActionIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playActionIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_MANAGER_PREFIX",
									Shoutcastradio_1589828062_7d4c902095_PlaylistManager.getActionPrefix());
							if (trackTitle != null && ! trackTitle.isEmpty()) {
								playActionIntent.putExtra("com.mivorio.dev641680.app742068.extra.TITLE", trackTitle);
							}
							final Intent loadIntent = Shoutcastradio_1589828062_7d4c902095_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1589828062_7d4c902095_playlist.json");
							playActionIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									final Intent downloadAndPlayIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), com.mivorio.dev641680.app742068.AudioCacheService.class);
									downloadAndPlayIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
									downloadAndPlayIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", true);
									downloadAndPlayIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadAndPlayIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case AUDIO_QUEUE_DOWNLOAD_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream()) {
							Intent queueDownloadIntent;
							// Queues the download without auto-play, through the bound cache
							// service if there is one, or else through a start intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								queueDownloadIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), com.mivorio.dev641680.app742068.AudioCacheService.class);
								queueDownloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
								queueDownloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false);
								startService(queueDownloadIntent);
							}
						}
					}
					break;
				case AUDIO_CANCEL_DOWNLOAD_GROUP_ID:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case AUDIO_PLAY_GROUP_ID:
				case AUDIO_PLAY_POSITION_GROUP_ID:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case AUDIO_PAUSE_GROUP_ID:
					if (audioService != null && playlist != null) {
						// Pause, stop and clear act only when the service holds this playlist and
						// the track is its current one.
						final boolean pauseIt = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
						if (pauseIt) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case AUDIO_STOP_GROUP_ID:
					if (audioService != null && playlist != null) {
						final boolean stopIt = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
						if (stopIt) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case AUDIO_CLEAR_GROUP_ID:
					if (audioService != null && playlist != null) {
						final boolean clearIt = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
						if (clearIt) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// The current track is stopped and its stored progress reset to 0,
							// then the list is redrawn.
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getItemPath(trackIndex), 0);
							}
							final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemPath(trackIndex), 0);
							final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case AUDIO_DELETE_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							Intent deleteIntent;
							if (audioCacheService != null) {
								// Deletes the cached copy through the bound service, or through a
								// DELETE start intent when unbound.
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								deleteIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DELETE", null, 
										getApplicationContext(), com.mivorio.dev641680.app742068.AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Returns radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * A value of -1 takes the foreground from the toolbar theme's primary color; any other value
	 * is used as given. The accent is then derived from the foreground. Play, pause, stop, title
	 * and time views are tinted when present.
	 */
	private void applyThemeColor(final int requestedForegroundColor) {
		if (requestedForegroundColor == -1) {
			final int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				final Context themeRef = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				foregroundColor = ThemeUtils.getPrimaryColor(themeRef);
			}
		} else {
			foregroundColor = requestedForegroundColor;
		}
		accentColor = foregroundColor;
		final int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			final Context themeRef = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			accentColor = ThemeUtils.getAccentColor(themeRef, foregroundColor);
		}
		final android.widget.ImageView playView = (android.widget.ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final android.widget.ImageView pauseView = (android.widget.ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final android.widget.TextView titleView = (android.widget.TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(foregroundColor);
		}
		final android.widget.TextView timeView = (android.widget.TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(foregroundColor);
		}
		final android.widget.ImageView stopView = (android.widget.ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for the ring type only, that the device has phone
	 * hardware. The first failing check shows a toast; if all pass, SetRingtoneService is started.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (! audioItem.source.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without phone
						// hardware; only the ringtone type needs it.
						if (hasCellularConnection() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final android.content.Intent ringtoneIntent = new android.content.Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale first
	 * if needed and resuming in onRequestPermissionsResult keyed by the group id, or, when already
	 * granted, maps the group id to a RingtoneManager type and applies it right away.
	 */
	private void requestRingtone(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(android.content.DialogInterface dialogInterface, int which) {
								switch (which) {
									case android.content.DialogInterface.BUTTON_POSITIVE:
										android.support.v4.app.ActivityCompat.requestPermissions(Shoutcastradio_1589828062_7d4c902095.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType);
										break;
									case android.content.DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
							
						},
						new android.content.DialogInterface.OnCancelListener() {

							public void onCancel(android.content.DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
							
						});
			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Group ids 1, 2 and 3 map to the ringtone, notification and alarm types; other values
			// do nothing.
			switch (ringtoneType) {
				case AUDIO_RINGTONE_GROUP_ID:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case AUDIO_NOTIFICATION_GROUP_ID:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AUDIO_ALARM_GROUP_ID:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex   = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the group id passed by requestRingtone. The pending fields are
		// cleared whatever the result.
		switch (requestCode) {
			case AUDIO_RINGTONE_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case AUDIO_NOTIFICATION_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case AUDIO_ALARM_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex   = -1;
	}

	private void showRationaleDialog(final String message, final android.content.DialogInterface.OnClickListener listener,
			final android.content.DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setTimeText(final String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (android.widget.TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * statusText is stored even when the view cannot be found, so the title still reaches the
	 * saved state.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Any type other than the three RingtoneManager types throws.
	 */
	private String getRingtoneLabel(final int ringtoneType) {
		String label = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}
	
	/**
	 * Gives the manager a playlist built without tracks that carries the name, source, modes and
	 * owner, then sends resource array ids for the manager to fill it. Progress shows until
	 * PLAYLIST_EXPANDED or a matching ERROR arrives.
	 */
	private void expandPlaylist() {
		android.content.Intent expandIntent = new android.content.Intent(
				"com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Shoutcastradio_1589828062_7d4c902095_PlaylistManager.class);
		final com.mivorio.dev641680.app742068.Playlist.PlaylistBuilder playlistBuilder =
			new com.mivorio.dev641680.app742068.Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Shoutcastradio_1589828062_7d4c902095/radio_playlist_4";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getCurrentShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Shoutcastradio_1589828062_7d4c902095_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1589828062_7d4c902095_track_files);
		expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1589828062_7d4c902095_track_titles);
		expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1589828062_7d4c902095_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1589828062_7d4c902095_track_types);
		expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Shoutcastradio_1589828062_7d4c902095_playlist.json");
		expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	
	/**
	 * The SAVE intent carries only the file name. The playlist is handed over through
	 * setCurrentPlaylist just before it.
	 */
	private void savePlaylistFile() {
		android.content.Intent saveIntent = new android.content.Intent(
				"com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.action.SAVE", null,
				this, Shoutcastradio_1589828062_7d4c902095_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Shoutcastradio_1589828062_7d4c902095_playlist.json");
		Shoutcastradio_1589828062_7d4c902095_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Marks the track current, then takes the item from the adapter rather than the playlist.
	 * Nothing plays without a bound service. The service is started with PLAY and TRACK_INDEX, and
	 * bound again if the binding was lost.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final android.content.Intent playIntent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Nulling the view makes updateNowPlaying set the title again, since it writes the
				// title only when the view is null.
				trackTitleView = null;
				if (! audioServiceBound) {
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Updates both the local and the service playlist objects, then persists the mode under
	 * PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode value, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = value;
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = value;
		}
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, value.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, the local playlist directly, and the
	 * preference stores its name.
	 */
	private void setRepeatMode(final Playlist.RepeatMode value, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, value.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick successive changes replace the text instead of
			// queueing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows the current playlist in the track list and starts any pending auto-play.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1589828062_7d4c902095));
		} else {
			final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method returns and pendingAutoPlay is left as it is.
				return;
			}
			pendingAutoPlay = false;
		}
	}
	
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls to the stored index, or to 0 when none is stored.
			final int storedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(storedIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, such as when no row is fully visible, is stored as 0.
			if (firstVisibleIndex == android.support.v7.widget.RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			final android.content.SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same playlist, even when playback is stopped.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Stores the request and offers the system write-settings screen for this package. The result
	 * comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = trackIndex;
		showRationaleDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(android.content.DialogInterface dialogInterface, int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_POSITIVE:
								final android.content.Intent writeSettingsIntent = new android.content.Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								writeSettingsIntent.setData(android.net.Uri.parse("package:com.mivorio.dev641680.app742068"));
								startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case android.content.DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
					
				},
				new android.content.DialogInterface.OnCancelListener() {

					public void onCancel(android.content.DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
					
				});
	}

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// With the grant in place, requestRingtone runs again and then checks the
					// storage permission.
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						requestRingtone(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks for phone hardware, not an active network. A missing TelephonyManager also counts as
	 * true.
	 */
	private boolean hasCellularConnection() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action now if the menu exists, or marks it to expand once
	 * onCreateOptionsMenu runs.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private MenuItem refreshItem;
	
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Acts only while the service holds this playlist. The title is set only when trackTitleView
	 * is null. The progress poller is started when the service is playing, and the buttons follow
	 * the playing state.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayButtons(final boolean playing) {
		// Pause is visible and play hidden only while the service plays this playlist. For
		// example, another playlist playing shows the play button.
		final boolean playClickable = ! playing || ! isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (! playClickable) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (! playClickable) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(final android.view.View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final android.content.Intent playIntent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 without a playlist.
					playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					android.content.Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					android.content.Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When this playlist is not the service's, prev and next only move the local
				// current index and redraw the list.
				if (isPlayingThisPlaylist()) {
					android.content.Intent previousIntent = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					android.content.Intent nextIntent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						final android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode is treated as
				// SHUFFLE.
				switch (shuffleMode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					case SHUFFLE:
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (! showShareAction) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		// refreshItem is kept only when the refresh action is needed, and a deferred progress
		// request is replayed here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final android.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// The list position is saved before the expansion replaces the playlist.
					saveListPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				{
					// Share text comes from the service's track title, unless that title is empty
					// or no_track, with the uri appended for remote items. Without a track on the
					// service, it comes from the playlist's current item. The app name is the
					// last fallback.
					String text = "";
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackTitle);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (text.length() > 0) {
									text += " ";
								}
								text += audioItem.uri;
							}
						}
					} else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							text = getNowPlayingText(playlist.getCurrentItem());
						}
					}
					if (text.length() == 0 || text.equals(getString(R.string.listening_to, ""))) {
						text = getString(R.string.listening_to, com.mivorio.dev641680.app742068.AppUtils.getAppName(this, themeResId));
					}
					android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				// The shuffle menu items leave handled false, so super.onOptionsItemSelected also
				// receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				{
					if (audioService != null) {
						android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
				}
				break;
			default:
				break;
		}
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final android.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Builds the title with artist, album and year in parentheses, using only the parts present,
	 * and appends the uri for remote items. With no title the uri alone is used. The result is
	 * wrapped in listening_to. For example, title A, artist B and year 1999 give A (B, 1999).
	 */
	private String getNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
	
}
