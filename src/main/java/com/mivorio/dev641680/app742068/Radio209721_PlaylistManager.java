/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with a local broadcast. onHandleIntent dispatches on the action:
 * LOAD reads a file through a PlaylistFileStore and refuses it when it is older than a maximum
 * age; EXPAND rebuilds the current playlist from four string-array resources with a
 * PlaylistBuilder and can then save it; SAVE writes the current playlist. The result lives in the
 * static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. Every status change is kept in a field and also persisted to
 * shared preferences, which the static isLoading, isExpanding and isSaving read back from any
 * context.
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

public class Radio209721_PlaylistManager extends IntentService {
	/**
	 * Last value given to setStatus. broadcastError and the NOT_LOADED broadcast send its name, so
	 * it must be set before they are called. These fields are volatile because onStartCommand and
	 * onDestroy read them on the main thread while onHandleIntent writes them on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Replaced by each load and each save, so a cancel reaches only the most recent store.
	 */
	private volatile Playlist.PlaylistFileStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio209721_PlaylistManager() {
		super("Radio209721_PlaylistManager");
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app742068.Radio209721.PlaylistManager." ;
	private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app742068.PlaylistManager." ;
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String PREF_FILENAME = "com.mivorio.dev641680.app742068.Radio209721.PlaylistManager" ;
	private static final String PREF_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion reads as both.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted name rather than the field, so the answer reflects the last status
	 * written by any instance, even after the service is destroyed. With no stored key the result
	 * is UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio209721_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the
		// age limit is above 0, so any saved file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while onHandleIntent is still busy with an earlier intent. The CANCEL intent is
		// still passed to super, and onHandleIntent matches no branch for it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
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

	@Override
	public void onDestroy() {
		// Only cancel the loader if we get destroyed for a reason other than
		// saving the playlist.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}
		// Unlike the loader, the builder is cancelled whatever the current status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 86400000 ms, which is one day.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked only after loadPlaylist returns, so a cancelled load reports
			// CANCELLED_LOADING through BROADCAST_ERROR, even if a playlist was read.
			if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					currentPlaylist = playlist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory("android.intent.category.DEFAULT");		
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory("android.intent.category.DEFAULT");		
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING. It is still LOADING when open ended cancelled.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfter = false;
			String playlistId = null;
			// Needs a playlist already in currentPlaylist; without one the result is
			// ERROR_EXPANDING, broadcast with neither a filename nor an id.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; if saveAfter is then true, savePlaylist rejects it
			// with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist playlist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (this.playlistExpander != null) {
						String [] files = res.getStringArray(filesResId);
						String [] titles = res.getStringArray(titlesResId);
						String [] descriptions = res.getStringArray(descrResId);
						String [] trackTypes = res.getStringArray(trackTypesResId);
						// The header fields are copied so the expanded playlist keeps the author,
						// description, link and imageUrl of the source.
						this.playlistExpander.author = playlistToExpand.author;
						this.playlistExpander.description = playlistToExpand.description;
						this.playlistExpander.link = playlistToExpand.link;
						this.playlistExpander.imageUrl = playlistToExpand.imageUrl;
						// The four arrays go to addTracks together, and build then yields the new
						// playlist, which keeps the id and name of the source.
						playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel that arrives during addTracks discards the result
			// as CANCELLED_EXPANDING.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before the optional save, whose
				// SAVED or ERROR_SAVING status then replaces EXPANDED.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					currentPlaylist = playlist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory("android.intent.category.DEFAULT");		
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}		
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	/**
	 * Returns null on every path except a successful read. The status it leaves tells why: FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when open was cancelled. Example: with a
	 * limit of 86400000 and a file stamped 90000000 ms before now, age is above the limit and the
	 * result is STALE. A timestamp later than now gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistFileStore();
		Playlist playlist = null;
		if (playlistLoader != null) {
			PlaylistStatus endStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before open, so age is measured from the start of the call and not from
				// when the file was opened.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (age  < 0L || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it and must be caught first.
				endStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				endStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(endStatus);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING before the store is replaced means onDestroy, which skips cancelling the
		// loader while saving, leaves this write running.
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistFileStore(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the preferences together, so the in-service value and the one read by
	 * getStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit writes synchronously, so the new status is on disk before setStatus
				// returns and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");				
		// Receivers see the status set just before this call, for example ERROR_SAVING or
		// CANCELLED_LOADING. The filename and id extras are added only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
