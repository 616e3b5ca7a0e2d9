/*
 * Runs one screen of a radio/audio app: it lists a playlist in a RecyclerView, controls playback
 * through a bound AudioService, and keeps the title, time display, seek bar and play/pause buttons
 * in step with local broadcasts from that service. The playlist is either built at once from
 * resource arrays or loaded and expanded by a playlist manager service, which reports back through
 * broadcasts handled by PlaylistManagerReceiver. The activity's playlist, the service reference
 * and the auto-play flags are shared between onCreate, the service connection, the broadcast
 * receivers and refreshPlaylistAdapter. Whichever of these first sees both a playlist and a
 * service consumes the auto-play request. The lifecycle must bind and register receivers in
 * onStart and undo both in onStop. A context menu per track sets ringtones through a service after
 * settings and storage permission checks, shares text, shows a track info dialog filled by
 * background tasks, and drives the audio cache.
 */
package com.mivorio.dev641680.app742068;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio209723 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener{

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog;
	 * opening DIALOG_GETTING_INFO is what starts an info task.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Permission request codes, also kept in pendingPermRequest while a request is in flight;
	 * handlePermissionAndSetRingtone and onRequestPermissionsResult map 1, 2 and 3 to the
	 * ringtone, notification and alarm types of RingtoneManager.
	 */
	private static final int PERM_REQUEST_SET_RINGTONE = 1;
	private static final int PERM_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERM_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; its result is handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 50;

	// Time between position updates to seek bar and time display.
	private static final int POSITION_UPDATE_DELAY = 1000;

	/**
	 * Lowercased and suffixed by getEventName, giving "radio_event".
	 */
	private static final String EVENT_BASE_NAME = "Radio";

	private static boolean isFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; used only by
	 * isParentReachable here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Holds the last toolbar swatch colour reported by onToolbarSwatchReady, set only when that
	 * colour is not -1.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text written to the title view, kept even when the view is missing so it can be saved
	 * in onSaveInstanceState and compared against the no_track string by the receiver.
	 */
	private String statusText;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the five service actions and unregistered in onStop, so it only
	 * updates the UI while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about some other playlist the service is holding must not touch this
			// screen's controls, so everything is ignored unless the service holds this activity's
			// playlist.
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and rewinds the seek bar and time text to
					// zero before any position broadcast arrives.
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A null status, or one already showing the no_track message, is left as
						// it is; any other text is blanked so a stopped player shows an empty
						// title instead of the old track.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							;
						else
							setStatusText("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the time display blink; every other state stops the
						// blinking and leaves the time view visible.
						startTitleBlink();
						break;
					default:
						break;
				}

				// Make sure Playlist adapter shows updated current track and play/pause icons.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The whole list is redrawn because the current-track highlight and per-row
				// play/pause icons may change on any row.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the current time and position.
				if (seekBar != null) {
					// A missing position extra counts as 0; without a seek bar only the time text
					// is updated.
					int position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the title text (or status text, if not playing).
				String text = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track message. Otherwise, while the service is
				// stopped and the status shows real text, the new title is dropped: with status
				// "Song A" and text "Song B" the title becomes "".
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
				}
				setStatusText(text);

			} else if ("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev641680.app742068.broadcast.ERROR".equals(action)) {
				// Update the title (or status) text with the error message.
				String error = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
				// A broadcast with no message leaves the status text unchanged.
				if (error != null)
					setStatusText(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's list and is pushed to the service, a missing saved playlist starts an expand, and
	 * an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the audio service has a playlist, see if it is the same as the one just loaded.
				boolean newPlaylistWasPlaying = true;
				// Decided before the playlist is replaced, so it compares the service against the
				// old list; the result is true when the service exists and either has no playlist
				// or holds the same one.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					newPlaylistWasPlaying = false;

				// Repeat is reset to OFF on reload, while shuffle is read through
				// resolvePlaylistMode from the list that is about to be replaced, so the user's
				// shuffle choice carries over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				// Reload playlist.
				Playlist loadedPlaylist = Radio209723_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist hands the new list to the service only when the
					// service's list is the same playlist or empty; the second setPlaylist below
					// repeats it when the old list was the one in the service.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Only the loaded branch saves here; the expanded branch relies on the
					// SAVE_AFTER_EXPANDING extra that startPlaylistExpand sends.
					savePlaylist();
					if (newPlaylistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Restarts the paused blink, which onStop may have stopped, when the reloaded
					// list is the one paused in the service.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so the list is rebuilt from the resource arrays by the
				// manager service.
				startPlaylistExpand();
				return;
			}
			if ("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the audio service has a playlist, see if it is the same as the one just loaded.
				boolean newPlaylistWasPlaying = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					newPlaylistWasPlaying = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				// Reload playlist.
				Playlist loadedPlaylist = Radio209723_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (newPlaylistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager has no playlist, so the refresh spinner does not stay
				// on.
				stopRefreshAnimation();
				return;
			}
			if ("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS");
				if (name != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop refresh animation.
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with
	 * files on disk and with the service's current track, returning Boolean true when any record
	 * changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio209723 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds another playlist an empty item stands in for the
					// current one; the isCurrent value it yields is only ever used together with
					// isSamePlaylist, so it has no effect then.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current;
					if (isSamePlaylist)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so a cancelled task stops part way
					// and may report only some of its changes.
					for (int i=0; i<count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String path = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.audioCacheService.containsItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
							// A record marked saved loses that mark when caching is disabled or
							// its file is gone.
							if (cacheItem.saved) {
								// Item has disappeared.
								boolean exists = allowCaching && activity.cachedFileExists(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setSaved(path, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED but unsaved record becomes saved when the file
								// exists and falls back to NONE otherwise; either way the list
								// needs a redraw.
								boolean exists = allowCaching && activity.cachedFileExists(cacheItem.fileName);
								if (exists)
									activity.audioCacheService.setSaved(path, true);
								else
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are fetched only with auto-download enabled, and only
							// when downloadable and not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream())
									activity.audioCacheService.download(item.uri);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isSamePlaylist || !isCurrent) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's status is set from the service even when the cache
						// has no record for it: STREAMING or PLAYING while playing, PAUSED while
						// paused, and left alone when stopped.
						if (isSamePlaylist && isCurrent) {
							// This item is the current track.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file-existence checks run; no playback
					// states are changed.
					int count = activity.playlist.size();
					for (int i=0; i<count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String path = item.uri;
						if (activity.audioCacheService.containsItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
							if (cacheItem.saved) {
								// Item has disappeared.
								boolean exists = allowCaching && activity.cachedFileExists(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setSaved(path, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = allowCaching && activity.cachedFileExists(cacheItem.fileName);
								if (exists)
									activity.audioCacheService.setSaved(path, true);
								else
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds; a cancelled task does
			// not touch the list.
			Boolean changed = (Boolean) result;
			if (!isCancelled())
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
		}
	}

	/**
	 * Null or empty names count as missing; the full path comes from the cache service, so a bound
	 * cache service is required.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * From API 23 writing system settings needs the user's explicit grant, checked with
	 * Settings.System.canWrite; older versions grant it with the manifest.
	 */
	private boolean canWriteSettings() {
		boolean allowed = false;
		if (Build.VERSION.SDK_INT >= 23) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The -1 pair means nothing is pending. Every exit path of the dialog resets both.
		pendingPermRequest = requestCode;
		pendingItemIndex = trackIndex;
		// The positive button opens the system write-settings screen for this package; the result
		// comes back to onActivityResult, which resumes with the stored request code and track
		// index.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent autoLaunch = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								autoLaunch.setData(Uri.parse("package:com.mivorio.dev641680.app742068"));
								startActivityForResult(autoLaunch, REQUEST_CODE_PERMISSIONS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermRequest = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingPermRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermRequest = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String explanation,
									  final DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only a device reporting
	 * PHONE_TYPE_NONE is treated as having no phone.
	 */
	private boolean isPhoneCapable() {
		boolean isPhone = true;
		TelephonyManager  telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}
		return isPhone;
	}

	/**
	 * Used by setRingtone, which refuses every ringtone type when external storage is not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		// True if external storage is mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Keeps the item it was created for and drops results whose item is no longer pendingInfoItem,
	 * compared by identity, which happens after the progress dialog is cancelled, the activity is
	 * destroyed or another info request starts.
	 */
	private class ShoutcastInfoTaskListener implements ShoutcastInfoTask.StatusListener {
		private AudioItem pendingItem;

		ShoutcastInfoTaskListener(AudioItem pendingItem) {
			this.pendingItem = pendingItem;
		}

		@Override
		public void onTrack(ListenerStats result) {
			if (pendingInfoItem != pendingItem) {
				return;
			}
			// A station that returns no statistics has its url stored in lastBadUrl. The next
			// info request for that url skips the network task and shows the dialog with empty
			// stats (see onPrepareDialog).
			if (result == null || result == ListenerStats.empty()) {
				// Remember the address so it is not queried again.
				lastBadUrl = pendingItem.uri;
			}
			showTrackInfo(pendingItem, result);
		}
	}

	/**
	 * Same stale-result check as ShoutcastInfoTaskListener for file and asset metadata; a current
	 * result is handed to TrackInfoReadyCallback.
	 */
	private class FileMetadataTaskListener implements TrackInfoCallback {
		private AudioItem pendingItem;

		FileMetadataTaskListener(AudioItem pendingItem) {
			this.pendingItem = pendingItem;
		}

		@Override
		public void onTrackInfoLoaded(PlaylistInfo result) {
			if (pendingInfoItem != pendingItem) {
				return;
			}
			new TrackInfoReadyCallback(Radio209723.this, pendingItem).onTrackInfoLoaded(result);
		}
	}

	/**
	 * Builds the share text for one item. Title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)"; a remote item then gets a space and its uri appended. Without a title the
	 * uri alone is used, and a null item yields the listening_to template around an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasAlbum) {
							title = title + album;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else {
							if (hasYear) {
								title = title + year;
							}
						}
					}
					title = title + ")";
				}
				text = title;
				// Only remote items get their address appended, and only in the branch that has a
				// title.
				if (item.isRemote())
					if (text.length() > 0)
						text = text + " " + item.uri;
					else
						text = item.uri;
			} else {
				// With no title the uri is used, whether the item is remote or not.
				title = item.uri;
				if (title != null && title.length() > 0)
					text = item.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * The request code and track index are stored first, because the rationale dialog and
	 * onRequestPermissionsResult both read them back from the fields instead of from parameters.
	 */
	private void handlePermissionAndSetRingtone(int requestCode, int trackIndex) {
		pendingPermRequest = requestCode;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write to external storage.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again.
				String explanation = getString(R.string.file_save_permission_request);
				// The rationale dialog is shown only when the platform says an explanation is due;
				// otherwise the system request is made at once.
				showPermissionDialog(explanation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is reused so the result reaches
										// the matching case in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio209723.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermRequest = -1;
										pendingItemIndex = -1;
										break;
									default:
										pendingPermRequest = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermRequest = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation is needed; just request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission to write to external storage, and the user
			// triggered the action to set a ringtone, notification sound or alarm.
			switch (requestCode) {
				// Permission is already held, so the sound is set at once and the pending pair is
				// cleared; unknown codes set nothing but still clear it.
				case PERM_REQUEST_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERM_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERM_REQUEST_SET_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The mode is written both to the activity's playlist and to the service's playlist, which may
	 * be separate objects, then saved by enum name under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service receives the mode through its own setter rather than a field write; the enum
	 * name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows or hides the Play button and Pause button, according to value of <code>playing</code>.
	 *
	 * @param playing is true if the audio track is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service is playing this activity's playlist; in
		// every other case the play button is shown. Both buttons are looked up lazily because
		// onCreate may not have found them.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null path gives false, so onPrepareDialog shows empty stats for a live item without an
	 * address instead of querying it. For lastBadUrl "a" and path "b" the result is true.
	 */
	private boolean isDifferentFromLastBad(String path) {
		boolean result = false;
		if (path != null)
			result = !path.equals(lastBadUrl);
		return result;
	}

	// Makes the service use the given playlist, keeping the service's current track when the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new list is handed over directly. A different playlist in
		// the service is left alone by returning early, while the same playlist has the service's
		// current track and playback state carried over first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Matches on the old activity list means the service already follows it, so no
				// index work is needed; only the playback state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only when it points at the item
					// the service is playing; otherwise the new list is searched for that item,
					// first as an item and then by uri.
					if (trackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						// Track in service is different from current track index in playlist.
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;	// The service has no current track.
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Only the first grant result is checked, because each request asks for just the storage
	 * permission; an empty result, as from an interrupted request, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		boolean granted;
		switch (requestCode) {
			case PERM_REQUEST_SET_RINGTONE:
				granted	= false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					granted = true;
				if (granted) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERM_REQUEST_SET_NOTIFICATION_SOUND:
				granted	= false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					granted = true;
				if (granted) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERM_REQUEST_SET_ALARM_SOUND:
				granted	= false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					granted = true;
				if (granted) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Runs for every request code, including ones passed to the superclass, so a finished
		// request never leaves a stale track index behind.
		pendingPermRequest = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_PERMISSIONS:
				// Returning from the write-settings screen: when the grant is now present, the
				// stored request goes through the storage permission step; otherwise it is
				// dropped.
				if (canWriteSettings()) {
					if (pendingPermRequest != -1 && pendingItemIndex != -1) {
						handlePermissionAndSetRingtone(pendingPermRequest, pendingItemIndex);
					}
				} else {
					pendingPermRequest = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * A colour of -1 asks for the toolbar theme's primary colour; when the theme attribute cannot
	 * be resolved primaryColor keeps its earlier value. The accent is derived from the primary
	 * colour, and the play, pause and stop icons are tinted with SRC_IN while the title and time
	 * texts take the primary colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The field is updated even when the view cannot be found, so the text still survives a
	 * configuration change.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone-capable device for the ringtone type only. The item, the playlist folder and the
	 * RingtoneManager type then go to SetRingtoneService, which reports back through
	 * SetRingtoneReceiver's actions.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			// Start SetRingtoneService to set the ringtone.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.source.isLiveStream()) {
						String name = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String name = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm, so
	 * callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	/**
	 * Sets the seek bar text.
	 *
	 * @param timeText A time expressed as hours:minutes:seconds.
	 */
	private void setTimeText(String timeText) {
		// Looked up lazily because the view field is not set in onCreate; the blink timer and
		// progress updater depend on it once found.
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(timeText);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * The timer may have stopped with the view invisible, so the view is forced visible; nothing
	 * happens until timeView has been found.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && timeView != null) {
			titleBlinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends the <code>Intent</code> to play an audio track.
	 *
	 * Uses the <code>intent</code> to start the <code>AudioService</code>, then binds
	 * to the service if it is not bound yet.
	 *
	 * @param position The Adapter-based (zero-based) position of the track to play.
	 */
	private void playTrackAt(int position) {
		// The index is set on the activity's playlist before the service receives it, so the
		// service starts from the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
			track = (AudioItem) adapter.getItem(position);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi write the now-playing text again,
			// since it only sets the status when this field is null.
			trackTitleView = null;
			// If the service is not bound yet, the binding's onServiceConnected refreshes the UI;
			// otherwise it is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		String lowerType = EVENT_BASE_NAME.toLowerCase();
		return lowerType + "_event";
	}

	/**
	 * Group ids of the track context menu; each entry's item id is the track position, which
	 * onContextItemSelected reads back.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The header uses the track title and the info entry is offered only for a real item; the
		// ringtone entry also needs a phone-capable device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id carries the track position (see onCreateTrackContextMenu); -1 is left to the
		// superclass.
		if (itemId != -1) {
			// Each group maps to one action on the track at position itemId; unknown groups go to
			// the superclass.
			int group = item.getGroupId();
			switch (group) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					// The write-settings grant is handled first and the storage permission second,
					// inside handlePermissionAndSetRingtone.
					if (ringtoneAllowed) {
						boolean canWrite = canWriteSettings();
						if (canWrite)
							handlePermissionAndSetRingtone(PERM_REQUEST_SET_RINGTONE, itemId);
						else
							requestWriteSettingsPermission(PERM_REQUEST_SET_RINGTONE, itemId);
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						boolean canWrite = canWriteSettings();
						if (canWrite)
							handlePermissionAndSetRingtone(PERM_REQUEST_SET_NOTIFICATION_SOUND, itemId);
						else
							requestWriteSettingsPermission(PERM_REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						boolean canWrite = canWriteSettings();
						if (canWrite)
							handlePermissionAndSetRingtone(PERM_REQUEST_SET_ALARM_SOUND, itemId);
						else
							requestWriteSettingsPermission(PERM_REQUEST_SET_ALARM_SOUND, itemId);
					}
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						AudioItem track;
						if (playlist != null) {
							track = playlist.getItem(itemId);
							if (track != null) {
								String text = "";
								text = buildListeningText(track);
								// When the built text is empty or only the template with an empty
								// argument, the app name is shared instead.
								if (text.length() == 0 || text.equals(getString(R.string.listening_to, "")))
									text = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								int errorId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							}
						} else {
							int errorId = R.string.error_no_playlist;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					AudioItem track;
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if (track != null) {
							// Storing the item before showDialog matters: onPrepareDialog for
							// DIALOG_GETTING_INFO reads pendingInfoItem to start the info task.
							pendingInfoItem = track;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				// Group 11 queues a download that starts playback when it finishes. The play
				// intent carries the track index, player type 3, the playlist id, the manager
				// prefix, the title and a PendingIntent that loads the saved playlist file. A
				// bound cache service gets it directly; otherwise it goes in a DOWNLOAD intent
				// with AUTOPLAY true.
				case 11:
					if (playlist != null) {
						AudioItem cacheTrack = playlist.getItem(itemId);
						if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.source.isLiveStream()) {
							// PendingIntents that share a request code and an equal intent are
							// reused by the system. With flags 0 the existing one keeps its old
							// extras, so the play intent and the load intent each get their own
							// code from RequestCodes.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = cacheTrack.title;
							Intent playIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_MANAGER_PREFIX",
									Radio209723_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TITLE", title);
							}
							Intent loadIntent = Radio209723_PlaylistManager.createLoadIntent(this,
									"Radio209723_playlist.json");
							playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(cacheTrack.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI",
											cacheTrack.uri);
									downloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Group 12 downloads without auto-play, directly through the bound cache service
				// or through a DOWNLOAD intent when it is not bound.
				case 12:
					if (playlist != null) {
						AudioItem cacheTrack = playlist.getItem(itemId);
						if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.source.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI",
										cacheTrack.uri);
								downloadIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.download(cacheTrack.uri);
							}
						}
					}
					break;
				// Group 13 cancels a download only while the cache service is bound; there is no
				// intent fallback.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem cacheTrack = playlist.getItem(itemId);
						if (cacheTrack != null) {
							audioCacheService.cancelDownload(cacheTrack.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop (group 17) act only when the selected row is the current track of
				// the playlist the service holds.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Group 18 stops the current track and resets its saved progress to 0; for any
				// other track only the progress is reset, and only with a bound cache service.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getItemPath(itemId), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemPath(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Group 19 deletes the cached file, through the bound service or through a DELETE
				// intent when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem cacheTrack = playlist.getItem(itemId);
						if (cacheTrack != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI",
										cacheTrack.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteCache(cacheTrack.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group reports true even when its guard skipped the action.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in.
	 */
	int themeResId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls stub, wires the buttons, sets up the list, restores saved dialog
		// and playlist state, decides on auto-play and starts loading the playlist.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio209723_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, which the R.id.music_controls lookup in
			// onToolbarSwatchReady relies on.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeResId == -1) {
			themeResId = AppUtils.getThemeResId(this);
		}

		// Show track info dialog or get track info if activity is launched after changing configuration.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or an info request that was in flight, marks the playlist
			// load as one that must ignore the cache age.
			gettingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Read intent information about whether activity was launched from launcher or notification.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Get the index of the track to play when the playlist is ready.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// True if activity was launched from notification.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is wanted only on a fresh launch that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Load playlist.
		if (!Radio209723_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio209723_track_types,
					R.array.Radio209723_track_files);
			if (playlistExpandable) {
				// Load expanded playlist off UI thread.
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms; older saved playlists are reloaded by the
				// manager.
				int maxAge = 24 * 60 * 60 * 1000;	// One day in milliseconds.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;	// Ignore age to always retrieve the same playlist.
				}
				Intent serviceIntent = new Intent("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.action.LOAD",
						null, this, Radio209723_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME",
						"Radio209723_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(long) maxAge);
				startService(serviceIntent);
			} else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays and shown at once, with repeat OFF and shuffle taken from
				// resolvePlaylistMode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio209723/radio_playlist_2";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio209723_track_files,
						R.array.Radio209723_track_titles, R.array.Radio209723_track_descriptions,
						R.array.Radio209723_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = resolvePlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Getting playlist for the first time after creating activity.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio209723_track_types,
						R.array.Radio209723_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A refresh already running in the manager shows the spinner, or marks it pending
			// until the menu exists.
			if (Radio209723_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad banner.
		LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adParent);

		// The current rotation is recorded for comparison elsewhere.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColor take the toolbar theme's colour until onToolbarSwatchReady
		// supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can fill it and read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_INFO:
				ProgressDialog gettingInfo = new ProgressDialog(this);
				dialog = gettingInfo;
				String pleaseWait = getString(R.string.getting_track_info);
				gettingInfo.setMessage(pleaseWait);
				gettingInfo.setIndeterminate(true);
				// Cancelling cancels the running task and clears pendingInfoItem, so any late
				// result is dropped by the listeners' identity check; removeDialog makes the next
				// showDialog build a fresh dialog. Nothing happens while no task is set.
				gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Track info dialog contents, filled when a result arrives and saved in onSaveInstanceState so
	 * the dialog can be rebuilt after a configuration change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	TrackInfoTask infoTask;
	AudioItem pendingInfoItem;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Stream address that last returned no statistics; written by the info listeners and read by
	 * isDifferentFromLastBad.
	 */
	volatile String lastBadUrl;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is either pinned to the action bar or removed from the menu entirely.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a refresh started before the menu
		// existed left progressWhenReady set, and the animation starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adFrame);
	}

	@Override
	public void onDestroy() {
		// The task is cancelled and the pending item cleared so a late listener callback finds no
		// matching item and does nothing.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		// Dropping the service reference keeps callbacks that still run from calling into the
		// service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		Intent intent;
		boolean handled = false;

		// Handle item selection.
		switch (item.getItemId()) {
			// The scroll position is saved before the expand so refreshPlaylistAdapter can restore
			// it when the new list arrives.
			case R.id.refresh:
				saveScrollPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case R.id.share:
				String text = "";
				// Uses the service's now-playing text, except the no_track message, and appends
				// the address for a remote track.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (trackTitle.equals(getString(R.string.no_track)))
							;
						else
							text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + track.uri;
					}
				} else {
					// Without a service track, the activity playlist's current item is described
					// instead.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrentItem();
						text = buildListeningText(track);
					}
				}
				if (text.length() == 0 || text.equals(getString(R.string.listening_to, "")))
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				// Repeat choices count as handled only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					return true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				// Shuffle choices are applied but still passed on to the superclass, since handled
				// stays false.
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.goto_current_track:
				// This option only shows a message; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each optional field has a heading, a separator line and a text view
		// that are shown together when the field has text and hidden together otherwise; an empty
		// title shows the no-title string.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String trackTitle;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							trackTitle = trackInfoTitle;
						else
							trackTitle = getString(R.string.track_has_no_title);
						titleText.setText(trackTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the dialog's layout has not been
								// measured yet, and scrolling earlier would be clamped to zero.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_INFO:
				// Chooses the info source: live streams ask for listener statistics unless the
				// address is the last one that failed, assets are opened from the APK, and other
				// files are read by FileMetadataTask.
				if (pendingInfoItem != null) {
					final AudioItem item = pendingInfoItem;
					if (item.source.isLiveStream()) {
						if (isDifferentFromLastBad(item.uri)) {
							pendingInfoItem = item;
							ShoutcastInfoTaskListener listener = new ShoutcastInfoTaskListener(item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
						pendingInfoItem = item;
						FileMetadataTaskListener listener = new FileMetadataTaskListener(item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String path = item.uri;
								// A non-empty playlist folder is prefixed to the asset path, so
								// folder "radio" and uri "a.mp3" open "radio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_INFO);
											showToast(getString(R.string.unable_to_get_track_info, item.title));
										}
									});
								}
							}
						} else {
							FileMetadataTask mmrTask = new FileMetadataTask(listener);
							infoTask = mmrTask;
							mmrTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Nothing to fetch, for example after a restart with no pending item, so the
					// dialog is removed in a posted step after preparation ends.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The task and pending item are cleared at once, and the dialog work is posted to the handler,
	 * which was created with the activity and so runs on its thread. With stats, a non-empty
	 * station name is added below the title after a blank line, and the status text reads online
	 * when status is nonzero; without stats only the title and description are shown.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					if (stats != null && stats != ListenerStats.empty()) {
						String line = System.getProperty("line.separator");
						if (stats.getName().length() > 0)
							trackInfoTitle = item.title + line + line + stats.getName();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ line + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
								+ line + getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ line + getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ line + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public void onPause() {
		// The list position is saved whenever the activity leaves the foreground.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad is refreshed only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being kept across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, status text and playlist flags for a configuration change.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so onCreate can reopen the progress dialog and fetch again.
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and the restore falls back to 0.
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is re-read from preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver to listen for service broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED");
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

		// Register the broadcast receiver to listen for broadcasts from SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the broadcast receiver to listen for broadcasts from PlaylistManager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist, disconnects from AudioService and unregisters the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Make sure playlist is saved.
		if (playlistExpandable && !Radio209723_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stop tasks.
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinds when a bind was merely requested too, since bindService was already called and
		// its connection must be released.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start, which
		// also makes updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// The service connection restarts the blinking on the next start.
		stopTitleBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		// A -1 swatch leaves the panel colour alone, but the toolbar text colour is still applied
		// to the controls.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsPanel != null)
				controlsPanel.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColor(toolbarTextColor);
	}

	@Override
	protected boolean isParentReachable() {
		boolean exists = parentChecker.isReachable(this, "material");
		return exists;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentNames;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Radio209723_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String title = "Radio";
		return title;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void startPlaylistExpand() {
		// The manager receives a template playlist through its static setCurrentPlaylist before
		// the EXPAND intent starts, together with the resource arrays, file name and save flag;
		// the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio209723_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio209723/radio_playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolvePlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio209723_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio209723_track_files);
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio209723_track_titles);
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio209723_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio209723_track_types);
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209723_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Sets the playlist on the RecyclerView's adapter, restores the scroll position and starts
	 * any pending automatic playback.
	 */
	private void refreshPlaylistAdapter() {
		// Creates the adapter on first use and otherwise swaps its playlist, then restores the
		// saved scroll position.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio209723));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// The same auto-play rule as in the service connection: for a service paused on this
			// playlist the flags are cleared without playing, while for one stopped, or paused on
			// another playlist, the track plays.
			if (autoPlayTrack >= 0) {
				boolean newPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !newPlaylistIsPlaying))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean newPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !newPlaylistIsPlaying))
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as the activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				return true;
		}
		return false;
	}

	/**
	 * Gets SharedPreferences object with audio playback settings.
	 *
	 * @return the shared preferences set.
	 */
	private SharedPreferences getAudioPreferences() {
		// Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the shuffle mode to use for the playlist.
	 *
	 * @return the selected shuffle mode.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode() {
		// Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL
		// when neither exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls the list to the position stored in the activity's preferences.
	 */
	private void restoreScrollPosition() {
		// Reads the listIndex that saveScrollPosition stored, defaulting to the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Retrieve the "number" of the topmost visible list view item.
			int idx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}
	}

	/**
	 * Stores List View scroll position in private Shared Preferences.
	 * <BR>Should be called in onPause.
	 */
	private void saveScrollPosition() {
		// The first fully visible row is stored, or 0 when none is fully visible; with a playlist
		// the player state and current index are saved too, with a synchronous commit.
		if (layoutManager != null) {
			int lastItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastItem == RecyclerView.NO_POSITION)
				lastItem = 0;
			SharedPreferences prefs =  getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Retrieve an editor to modify the shared preferences.
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Apply changes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent starts, so
	 * the manager must read it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.action.SAVE", null, this,
				Radio209723_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209723_playlist.json");
		Radio209723_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands the activity's playlist to the service and starts at its current
				// index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the list's selection moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist.ShuffleMode newMode;
				String message;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// resolvePlaylistMode reports.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, message);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.RepeatMode newMode;
				String message;
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading OFF when no playlist
				// exists.
				switch (repeatMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					default:
						return;
				}
				setRepeatMode(newMode, message);
			}
		}
	}

	/**
	 * Connection to the AudioService. Stores the service reference, hands it the playlist
	 * and starts any pending automatic playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; every later use of audioService checks
			// it for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes the activity's playlist; a service holding the
				// same playlist gives its own object to the activity and adapter, so both share
				// one instance.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Start service with current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service's copy of the playlist, because it may be modified.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Whichever of service connection and refreshPlaylistAdapter first sees both a
				// playlist and a service consumes the auto-play flags, so auto-play fires at most
				// once. As in refreshPlaylistAdapter, it plays only when the service is stopped,
				// or paused on a different playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the AudioCacheService. Selects the cache and merges the activity's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The shared cache file is selected before the activity's own cache file is merged
			// into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio209723_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Loss of the cache service clears the bound flag and the playlist watcher, while
			// audioCacheService itself is kept.
			playlistWatcher = null;
		}
	};

	private TextView trackTitleView;
	private TextView timeView;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * Set in onCreate, restored from saved state; it selects between the manager-service path and
	 * the synchronous build.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list; it may be the same object the service holds after
	 * onServiceConnected.
	 */
	private Playlist playlist;
	private AudioCacheInterface playlistWatcher;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Makes the time display blink while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips timeBlinkVisible, so the time view alternates between visible and
		// invisible.
		@Override
		public void run() {
			if (timeView != null) {
				if (timeBlinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**  The index of the track to start playing once the playlist is ready. */
	private int autoPlayTrack = -1;

	/**
	 * Found lazily by id, because the controls come from a ViewStub inflated in onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set on a fresh launch and consumed, with autoPlayTrack, by refreshPlaylistAdapter or the
	 * service connection.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created with the activity, so posted work runs on the thread that created it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Context menu and share options; all start disabled, and the menu and share code only offer
	 * an entry when its flag is set.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareAsAction = false;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask refreshTask;
	/**
	 * Set when a refresh starts before the menu exists; onCreateOptionsMenu starts the animation
	 * later, and it is saved across configuration changes.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	private boolean timeBlinkVisible = false;
	/**
	 * Request code and track index of the ringtone action waiting on a permission; -1 in both
	 * means none.
	 */
	private int pendingPermRequest = -1;
	private int pendingItemIndex = -1;

	// Updates the title, time and play/pause buttons from the audio service state.
	private void updatePlaybackUi() {
		// Nothing changes unless the service holds this playlist. The title is rewritten only when
		// the title view was cleared, a position of -1 shows "0:00", and the per-second updater is
		// scheduled only while playing.
		if (audioService != null)
			if (isCurrentPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null)
						setStatusText(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						if (timeView != null)
							timeView.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
	}

	/**
	 * Reschedules itself every POSITION_UPDATE_DELAY ms while the service is playing and stops
	 * when it is not; a position of -1 shows "0:00". It posts on the seek bar when one is known
	 * and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Before the menu is created no item exists to animate, so the request is kept in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag also cancels any animation still waiting for the menu.
		progressWhenReady = false;
	}

	/**
	 * Removes the progress dialog and shows a generic failure toast; it does not clear infoTask or
	 * pendingInfoItem.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		TrackInfoErrorRunnable(Radio209723 outer)
		{
			this.outer = outer;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(DIALOG_GETTING_INFO);
			// No info dialog follows.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		private final Radio209723 outer;
	}

	/**
	 * Unlike ShoutcastInfoTaskListener, it does not check pendingInfoItem, so each result reaches
	 * showTrackInfo for the item it was created with.
	 */
	static final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener
	{
		TrackInfoStatusListener(Radio209723 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrack(ListenerStats result)
		{
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String url, int code)
		{
			// Only codes -3 and -1 record the url; it stays until another such code replaces it.
			if(code == -3 || code == -1)
				outer.lastBadUrl = url;
		}

		private final Radio209723 outer;
		private final AudioItem item;
	}
}
