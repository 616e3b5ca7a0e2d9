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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio209725_PlaylistManager extends IntentService {
	/**
	 * Current status. Every change goes through setStatus, which also stores it in preferences so
	 * static callers with only a Context can read it through getStatus.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore _playlistFile; 
	private volatile boolean _cancelled;
	private volatile Playlist.PlaylistBuilder _expander;
	/**
	 * Shared by all instances of the service. LOAD and EXPAND replace it, and EXPAND and SAVE read
	 * it.
	 */
	private static Playlist _currentPlaylist;
	private LocalBroadcastManager _broadcastManager; // send broadcasts to local listeners (in app)

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Radio209725_PlaylistManager() {
		super("Radio209725_PlaylistManager");
	}

    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
     * so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio209725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
	 * Loads a previously saved playlist file.
	 *
	 * @param filename
	 *            The name of the playlist file.
	 * @param maxAgeMillis
	 *            The maximum age of the playlist file in milliseconds.
	 * 
	 * @return The loaded <code>Playlist</code>, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		Playlist playlist = null;
		
		_playlistFile = new Playlist.PlaylistFileStore();
		if(_playlistFile == null)
			return playlist;
		
		try{
            // Time is taken before opening, so the age does not count time spent reading the file.
            long now = System.currentTimeMillis();
			_playlistFile.open(this, filename);
			// Returns null. A cancel leaves the caller's LOADING status in place; a failure sets
			// ERROR_LOADING.
			if(_playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(_playlistFile.isCancelled() || _playlistFile.hasFailed())
				return playlist;

            // A timestamp in the future (age below zero) also counts as stale. Example: max age
            // 86,400,000 and a file written 25 hours ago gives age 90,000,000, so STALE is set and
            // null returned. A max age of zero or less skips the check.
            long age = now - _playlistFile.timestamp;
            if(maxAgeMillis > 0 && (age<0 || age > maxAgeMillis)){
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = _playlistFile.read(this);
            
			// Everything went fine, no exceptions encountered.
			setStatus(PlaylistStatus.FRESH);

            // Status is FRESH before AudioService is told, so anything it starts sees the loaded
            // state.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
		}			            
        catch (FileNotFoundException fnfe) {
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		// Reached only through the catch blocks: NOT_FOUND for a missing file, ERROR_LOADING for
		// other I/O failures.
		setStatus(status);
		return playlist;
	}
	/**
	 * @return The prefix for all playlist manager intent actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* playlist manager intent actions */
	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/* playlist manager action broadcasts */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/* common extras keys */
	private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app742068.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Extras keys for EXPAND action.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to storage.
	 *
	 * @param playlist
	 *            The playlist.
	 * @param filename
	 *            The filename for the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is refused before any file store is made. Status is set first
		// because broadcastError copies the current status into the intent.
		if(playlist == null || filename == null || "".equals(filename)){
           	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null); // null playlist id.
        	return;
        }
        // While SAVING, onDestroy leaves the file store running.
        setStatus(PlaylistStatus.SAVING);
		_playlistFile = new Playlist.PlaylistFileStore(playlist);
		if(_playlistFile == null )
		 	return;

		try {
			_playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	/**
	 * Keeps the field and the stored copy in step. commit writes synchronously, so a getStatus
	 * call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
        _status = status;
        saveStatus("STATUS", status);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The preference file name and key must match getStatus, which reads the same file under
     * "STATUS".
     */
    private void saveStatus(String key, PlaylistStatus status){
        String prefsName = "com.mivorio.dev641680.app742068.Radio209725.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null){
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
	 * Broadcasts that an error occurred while loading, expanding, or saving a playlist.
	 *
	 * @param filename
	 *            The name of the playlist file.
	 * @param playlistId
	 *            The playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status before calling
		// this.
		localIntent.putExtra(EXTRA_STATUS, _status.name());
        if(filename != null){
    		localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
     		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		_broadcastManager.sendBroadcast(localIntent);
	}

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = "com.mivorio.dev641680.app742068.Radio209725.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains("STATUS")){
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// create a local broadcast manager to send broadcasts locally
		_broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	@Override
    public void onDestroy() {
		// cancel any file operation or expansion still in progress
		if (_status != PlaylistStatus.SAVING && _playlistFile != null && (_playlistFile.isPending() || _playlistFile.isRunning())) {
            _playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
        }
		if(_expander != null && (_expander.isPending() || _expander.isRunning())){
			_expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //default 24 hours.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // null playlist id.
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and wins over any result, so a cancelled
                // load reports CANCELLED_LOADING even if a playlist was read.
                if (_cancelled
                        || (_playlistFile != null && _playlistFile
                        .isCancelled())
                        || (_expander != null && _expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // null playlist id.
                    return;
                }

                // EXTRA_STATUS tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
                // when the open was cancelled.
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, _status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    _broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                //- otherwise, a playlist gets received.
                //- Fire a message to let the activities know
                //- the playlist came in.
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers can fetch it through
                    // getCurrentPlaylist.
                    _currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcastManager.sendBroadcast(localIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist, since the static field can be replaced
                // while this runs.
                final Playlist currentPlaylist = _currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // null filename and playlist id.
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // All four resource IDs are needed. An absent extra gives 0, which is not a valid
                // resource ID.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // test, and savePlaylist then refuses it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

				/* Building the playlist is blocking...need to call cancel to stop if any cancels should occur in the meantime. */
                if (_cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        _expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (_expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            _expander.description = currentPlaylist.description;
                            _expander.imageUrl = currentPlaylist.imageUrl;
                            _expander.author = currentPlaylist.author;
                            _expander.category = currentPlaylist.category;

                            // Blocks until all tracks are added. Meanwhile onStartCommand can call
                            // cancel on _expander from the main thread.
                            playlist = _expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled build reports CANCELLED_EXPANDING even if a playlist came back.
                if (_expander != null && _expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The field is switched to it
                    // below.
                    AudioService.onPlaylistExpanded(playlist);

					/* Broadcast that the playlist has been expanded. */
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers read the expanded playlist.
                    _currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcastManager.sendBroadcast(localIntent);

                    if(saveAfterExpanding){
                        // Runs after the EXPANDED broadcast. Status then moves to SAVING and on to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. With none set, the result is ERROR_SAVING.
                final Playlist playlist = _currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			}
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the flags reach a worker that is busy loading or
		// expanding. _cancelled is never cleared, so it applies to every later intent this
		// instance handles.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			_cancelled = true;

			// trigger cancel on threads or task monitors
			if (_playlistFile != null)
				_playlistFile.state = Playlist.PlaylistFileStore.FileState.CANCELLED;
			if (_expander != null)
				_expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
