/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts named under ACTION_BASE. Every step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can query it from other components. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is handled in onStartCommand on the main thread; it sets flags and cancels
 * the active loader or expander, and the worker checks these after each step.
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

public class Shoutcastradio_1589828062_7d4c902095_PlaylistManager extends IntentService
{
	/**
	 * Key under which the status name is stored in the preferences file.
	 */
	protected static final String STATUS = "STATUS";

	protected static final String FILENAME = "com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME";
	protected static final String FILES_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID";
	protected static final String TITLES_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PLAYLIST_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_NAME = "com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS";

	/**
	 * All action and broadcast strings share this prefix; getActionPrefix exposes it so receivers
	 * can match them.
	 */
	public static final String ACTION_BASE = "com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_BASE + "broadcast.ERROR";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore loader;
  	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers
	 * through the static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1589828062_7d4c902095_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
		// read however old it is.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough; otherwise returns null
	 * and leaves a status explaining why. Example: maxAge 86400000 ms and a file stamped 172800000
	 * ms ago gives STALE and null. A future timestamp makes age negative, which also counts as
	 * STALE when maxAge is above 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist pl = null;
		// Kept in a field so that a cancel arriving in onStartCommand can mark this store
		// CANCELLED while open runs.
		loader = new Playlist.PlaylistFileStore();
		if (loader != null)
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled open returns null and leaves the status the caller set, normally
				// LOADING; a failed one sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long age = now - loader.timestamp;

					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// broadcasts it and stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(pl);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fne)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return pl;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename)
	{
		// A null playlist, a null or empty filename, and an IOException all end at ERROR_SAVING
		// plus an error broadcast; only a successful save returns early.
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileStore(pl);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Each call writes the status to preferences with a synchronous commit, so readers in other
	 * components see the change at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * saves playlist status to shared preferences
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		// Must match the file name used in readStatus, or the static helpers would read a
		// different file.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at send time, so callers set the status before calling this.
		intent.putExtra(STATUS_NAME, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * obtain playlist status from shared preferences
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app742068.Shoutcastradio_1589828062_7d4c902095.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public Shoutcastradio_1589828062_7d4c902095_PlaylistManager()
	{
		super(Shoutcastradio_1589828062_7d4c902095_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is cancelled unless the status is SAVING, in which case the loader is the
		// store being written and is left alone.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Falls back to 24 hours when the extra is absent; createLoadIntent always passes
				// 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals wins over a loaded result, so a late
					// cancel still produces CANCELLED_LOADING instead of a loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else
					{
						if (pl != null)
						{
							if (pl != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								i.putExtra(FILENAME, filename);
								i.putExtra(PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(i);

							}
						} else
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
							// LOADING when the open was cancelled.
							i.putExtra(STATUS_NAME, this.status.name());
							i.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				// Takes a snapshot so a later change to the static field does not affect this
				// expansion.
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else
				{
					final String originalPlaylistId = originalPlaylist.id;
					// Missing extras default to 0; getStringArray throws
					// Resources.NotFoundException for an id that names no resource.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					Playlist pl = null;

					// The cancelled flag is checked once here, before building starts; a cancel
					// arriving during the build is caught through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, originalPlaylist.id);
						return;

					} else if (originalPlaylist != null)
					{
					   	Resources res = getResources();
						if (res != null)
						{
							// Stored in a field so onStartCommand and onDestroy can cancel the
							// build.
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = originalPlaylist.description;
								expander.version = originalPlaylist.version;
								expander.author = originalPlaylist.author;
								expander.flags = originalPlaylist.flags;
								pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, originalPlaylistId);
					} else
					{
						if (pl != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before currentPlaylist is
							// replaced with it.
							AudioService.onPlaylistExpanded(pl);

							if (pl != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								i.putExtra(PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(i);
							}

							// Saving runs after the expanded broadcast, so listeners learn of the
							// new playlist before its file is written.
							if (save)
								savePlaylist(pl, filename);
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, originalPlaylistId);
						}
					}

				}
			} else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));

			} else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
	 * waiting behind queued work. The intent is still passed to super and queued, but
	 * onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing here resets this flag; it lasts for the rest of this service instance
				// and blocks later loads and expansions it handles.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
