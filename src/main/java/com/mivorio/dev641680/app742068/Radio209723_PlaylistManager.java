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

/**
 * Handles one load, expand or save request at a time on its worker thread. Outcomes go out as
 * broadcasts, and every state change is mirrored in shared preferences so the static
 * isLoading/isSaving/isExpanding checks can read it from other components.
 */
public class Radio209723_PlaylistManager extends IntentService {

	/**
	 * The prefix of the actions and broadcasts of this service.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app742068.Radio209723.PlaylistManager.";

	/**
	 * Action indicating a playlist should be loaded from a file/stream.
	 * <em>EXTRA_FILENAME</em> identifies the file/stream and
	 * <em>EXTRA_MAX_AGE_MILLISECS</em> indicates how old a loaded playlist may be before it counts as stale.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action indicating the current playlist should be expanded from the given resource arrays.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action indicating a playlist should be saved to a file.
	 * <em>EXTRA_FILENAME</em> identifies the file to save to.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action indicating the playlist currently being loaded or expanded should be cancelled.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Indicates that a playlist has been successfully loaded. The broadcast carries
	 * <em>EXTRA_FILENAME</em> and <em>EXTRA_PLAYLIST_ID</em>.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Indicates that a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Indicates that a playlist has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Indicates that a playlist has been successfully saved to a file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Indicates one of these errors: loading, expanding, saving, cancelled.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Name of extra containing the source/destination filename for a playlist.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME";

	/**
	 * Name of extra containing the ID of the playlist just loaded or expanded, or of the one an error refers to.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum playlist age in milliseconds. Zero or negative turns the staleness check off; when
	 * the extra is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These four string-array resource IDs are read only by ACTION_EXPAND and default to 0 when
	 * absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS";

	/**
	 * An empty filename turns saving off. A missing filename still tries the save, which then ends
	 * in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev641680.app742068.Radio209723.PlaylistManager" ;

	private static final String PREF_STATUS = "STATUS" ;

	/**
	 * Static so the playlist outlives each service instance; it is read and replaced both by the
	 * worker thread and by the static accessors.
	 */
	private static Playlist currentPlaylist ;

	private LocalBroadcastManager broadcastManager ;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistFileStore loader ;

	private volatile Playlist.PlaylistBuilder expander ;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never reset, so every later request handled by this instance
	 * is reported as cancelled.
	 */
	private volatile boolean cancelled ;

	public Radio209723_PlaylistManager() {
		super("Radio209723_PlaylistManager");
	}

	/**
	 * A maximum age of 0 means the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio209723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename) ;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
		return intent ;
	}

	/**
	 * Returns the playlist only when the file is fresh, otherwise null with status STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled open leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore() ;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis() ;
				loader.open(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// A playlist older than the maximum age is stale; a non-positive maximum age never goes stale
					long age = now - loader.timestamp ;
					// A modification time in the future gives a negative age and counts as stale.
					// Example: modified 2 h ago with the one-day default gives 7,200,000 ≤
					// 86,400,000, so it is fresh.
					if ((maxAgeMillisecs<=0) || ((age >= 0) && (age<=maxAgeMillisecs))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH) ;
						// The audio service hears about the new playlist before currentPlaylist is
						// replaced and the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist) ;
					} else {
						setStatus(PlaylistStatus.STALE) ;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING) ;
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND) ;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING) ;
			}
		}
		return playlist;
	}

    /**
     * A null playlist, or a null or empty filename, skips writing and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileStore(playlist);
			if (loader == null) {
				return ;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED) ;
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return ;
			} catch (IOException ioe) {
				ioe.printStackTrace() ;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING) ;
		broadcastError(filename, null) ;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio209723_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Written through to preferences so the static status checks see each change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus ;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefName, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, newStatus.name());
				// commit() writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name()) ;
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context) ;
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this) ;
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; a read, or a write
		// under any other status, is cancelled.
		if ((status != PlaylistStatus.SAVING) && ((loader != null) && ((loader.isPending()) || (loader.isRunning())))) {
			loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a result: even a loaded playlist is reported as
					// CANCELLED_LOADING.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING) ;
						broadcastError(filename, null) ;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist ;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the open was cancelled.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name()) ;
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(filename, null) ;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist ;
				// Kept outside the branch so error broadcasts can carry the ID; it stays null when
				// there is no current playlist.
				String playlistId = null ;
				if (playlist != null) {
					playlistId = playlist.id ;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
					final boolean save = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ;

					Playlist expanded = null ;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlist.id) ;
						return ;
					} else {
						if (playlist != null) {
							final Resources res = getResources() ;

							if (res != null) {
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

								if (expander != null) {
									// Resource ID 0 makes getStringArray throw
									// Resources.NotFoundException, so all four array extras must
									// be set.
									final String[] files = res.getStringArray(filesResId) ;
									final String[] titles = res.getStringArray(titlesResId) ;
									final String[] descriptions = res.getStringArray(descriptionsResId) ;
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// The expanded playlist takes over these settings of the current one
									expander.category = playlist.category ;
									expander.options = playlist.options ;
									expander.source = playlist.source ;
									expander.flags = playlist.flags ;

									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancel during the build is reported as
					// CANCELLED_EXPANDING even when a playlist was produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlistId) ;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED) ;
						// The audio service gets the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expanded) ;
						if (expanded != null) {
							final Intent i = new Intent() ;
							i.setAction(BROADCAST_PLAYLIST_EXPANDED) ;
							i.addCategory(Intent.CATEGORY_DEFAULT) ;
							currentPlaylist = expanded ;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i) ;
						}
						// Runs after the expanded broadcast, so listeners see EXPANDED before
						// SAVING or SAVED.
						if (save) {
							savePlaylist(expanded, filename) ;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING) ;
						broadcastError(null, playlistId) ;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING) ;
					broadcastError(null, playlistId) ;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel right away instead of waiting for the queued work to finish
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true ;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Also ends the service, and onDestroy then cancels the loader and expander again.
			stopSelf() ;
		}
		// Passed on even for a cancel, so ACTION_CANCEL is queued too and reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
