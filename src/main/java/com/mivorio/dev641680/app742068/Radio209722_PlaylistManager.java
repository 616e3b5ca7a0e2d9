/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each status change is written to the volatile
 * status field and to private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can read it from other components. A load opens a file store, checks its age and hands a
 * fresh playlist to AudioService. An expand builds a full playlist from resource arrays on top of
 * the static current playlist, then may save it. Cancel intents are acted on in onStartCommand on
 * the main thread, so they reach the loader or expander while it is running.
 */
package com.mivorio.dev641680.app742068;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio209722_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string starts with the value returned by getActionPrefix, while
	 * the EXTRA_ keys use a different prefix.
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.EXPAND";		

	/**
	 * The private preferences file and key that hold the name of the last PlaylistStatus set by
	 * any instance; the value outlives the service.
	 */
	private static final String SETTINGS_NAME =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager";
	private static final String SETTINGS_STATUS = "STATUS";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.ERROR"; 
	
	/**
	 * The same extra keys are used in request intents and in outgoing broadcasts; EXTRA_STATUS
	 * carries a PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.PLAYLIST_ID";	
	// Expand playlist intent:
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID";	
	/**
	 * Ids of string-array resources read by the expand path; a missing extra gives 0.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Save after expanding:
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";				
	
	/**
	 * Created in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel these
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so later load and expand requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio209722_PlaylistManager() {
		super("Radio209722_PlaylistManager");
	}

	static Intent createLoadIntent(Context originator, String filename)
	{
		// The explicit 0L keeps onHandleIntent from using its one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, originator, Radio209722_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
		return intent;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.";		
	}
	
	/**
	 * EXPANDING counts as loading and also as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored text is always written with name(), so
	 * valueOf maps it back to the same constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(SETTINGS_STATUS)) {
				status = PlaylistStatus.valueOf(
						settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Static and shared with callers; the loaded and expanded broadcast helpers set it, and the
	 * expand and save paths read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Let a running save finish; cancel any other loader or expander work.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The SAVING check means a store created by savePlaylist, which also sits in
			// playlistLoader, is not marked cancelled here.
			playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) { 
			playlistExpander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets a starting status first, so isLoading and isSaving report the work
			// while it runs.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename never reaches loadPlaylist: it gives ERROR_LOADING and
				// an error broadcast, which has no filename extra when the name is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A load counts as cancelled if the service flag, this loader, or an expander
					// left from an earlier request was cancelled. CANCELLED_LOADING then replaces
					// whatever status loadPlaylist stored.
					if (!cancelled && 
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						// The playlist is non-null only when FRESH. A null result covers STALE,
						// NOT_FOUND, ERROR_LOADING and a cancelled open, and the not-loaded
						// broadcast carries that status name.
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding requires a current playlist; without one the outer else reports
				// ERROR_EXPANDING.
				Playlist incompletePlaylist = getCurrentPlaylist();
				Playlist finalPlaylist = null;
				String incompletePlaylistId = null;
				if (incompletePlaylist != null) {
					incompletePlaylistId = incompletePlaylist.id;
					// An absent extra leaves the id at 0, which is not a valid resource id, so the
					// later getStringArray call throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} else if (incompletePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(
									incompletePlaylist.id,incompletePlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the incomplete playlist's metadata onto the builder, so
								// only the track list differs in the built playlist.
								playlistExpander.name = incompletePlaylist.name;
								playlistExpander.imageUrl = incompletePlaylist.imageUrl;
								playlistExpander.description = incompletePlaylist.description;
								playlistExpander.category = incompletePlaylist.category;
								finalPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
															.build();
							}
						}
					}
					// Checked before finalPlaylist, so an expander cancelled during the build
					// reports CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					} else if (finalPlaylist != null) {
						// AudioService is told about finalPlaylist. The broadcast then makes it
						// current before the save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(finalPlaylist);
						broadcastPlaylistExpanded(filename, finalPlaylist);
						// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so the stored
						// EXPANDED status does not last once a save is asked for.
						if (save) {
							savePlaylist(finalPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incompletePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, incompletePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so it can reach the loader and expander the worker
			// thread is using. The cancel intent still goes to super and is queued, but
			// onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				// Flag checked by onHandleIntent for requests still queued
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load replaces playlistLoader with a new store, so a cancel always targets the most
		// recent one.
		playlistLoader = new Playlist.PlaylistFileStore();
		if (playlistLoader != null) {
			try {			
				// Age is measured from before the load. With maxAge 86,400,000 and timestamp
				// 90,000,000 ms earlier, the age is 90,000,000, so the playlist is STALE. A
				// negative age, meaning a timestamp in the future, is also STALE. A maxAge of 0 or
				// less disables the check.
				long currentTime = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillisecs = currentTime - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// If read throws, the IOException handler sets ERROR_LOADING and the
						// method returns null.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about a fresh playlist, not about stale or
						// failed loads.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}

	/**
	 * Every failure path (null playlist, null or empty filename, IOException from save) ends in
	 * ERROR_SAVING and an error broadcast. The store wrapping the playlist goes into
	 * playlistLoader, so the SAVING check in onDestroy applies to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFileStore(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are always updated together. commit() writes synchronously, so
	 * other components see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SETTINGS_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(
				SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending. LocalBroadcastManager delivers asynchronously on the main
			// thread, so receivers calling getCurrentPlaylist see this playlist.
			setCurrentPlaylist(playlist);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist stored, such as STALE or NOT_FOUND, so receivers can
		// tell why the load failed.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(notLoadedIntent);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}	

	/**
	 * Sets the current playlist before sending; the broadcast carries only the playlist id, with
	 * no filename.
	 */
	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(expandedIntent);
	}	

	/**
	 * The status name is always included; the filename and the playlist id are added only when
	 * non-null, so the load and save paths send a filename and the expand paths send an id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

}
