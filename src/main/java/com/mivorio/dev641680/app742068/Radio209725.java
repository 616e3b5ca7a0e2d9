/*
 * Shows a radio playlist as a scrolling track list with play, pause and stop controls, and drives
 * playback through a bound AudioService that it both reads and steers. The playlist is either
 * built straight from resource arrays or loaded and expanded in the background by a playlist
 * manager service. The manager reports back through local broadcasts, and the result is then
 * reconciled with whatever playlist the audio service already holds. Playback state, position and
 * now-playing text arrive from the service as broadcasts and update the buttons, a blinking time
 * display and the list rows. A long press on a track offers track info, sharing and setting the
 * track as ringtone, notification or alarm sound; the last three pass through permission requests
 * whose pending code and track index are kept in fields between callbacks. Track info is fetched
 * by background tasks behind a progress dialog and shown in a second dialog whose text is carried
 * across recreation in the saved instance state.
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

/**
 * One instance serves as the click listener for the transport buttons and as both TrackListAdapter
 * callbacks, which is why refreshPlaylistView passes this three times when it builds the adapter.
 */
public class Radio209725 extends MivorioActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener
{

    private static boolean initialized = true;

    // dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Both ids go through the managed showDialog and removeDialog calls. The progress dialog's
     * onPrepareDialog starts the background lookup, and the lookup callbacks remove it and show
     * TRACK_INFO_DIALOG with the trackInfo fields filled in.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // communication with AudioService
    private AudioService audioService;
    /**
     * serviceBound turns true only once onServiceConnected runs, while bindPending records that
     * bindService has already been called. onStart checks both so it does not bind twice, and
     * onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * On connection the activity refreshes its controls and restarts the time blink if this
     * playlist is paused in the service. It then reconciles its playlist with the service's and
     * consumes any pending auto-play request, in that order, so the play decision sees the
     * reconciled playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service through a reference whose get can yield null, so
            // each later use below checks audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                // A paused track of this playlist makes the time display blink again, because
                // onStop stopped the blinker when the activity left the screen.
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist without starting playback,
                // because auto-play is switched off right after the playlist is handed over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When both describe the same playlist, the activity adopts the service's
                    // object. The current index and player state that the service updates are then
                    // the ones this activity and the adapter read, instead of a separate copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // an explicit track from the launching intent takes precedence over the pending
                // first-track auto-play. Both flags are cleared so auto-play happens at most once
                // per launch, and, as in refreshPlaylistView, it never interrupts the service.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Worked cases: a stopped service gives true, and a service paused on another
                // playlist gives true. A service paused on this same playlist gives false, so the
                // paused track keeps its place. A playing service gives false whatever its
                // playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // A non-negative autoPlayTrack comes from the launching intent's AutoPlayTrack
                // extra. It is consumed here whether or not playback was allowed, so a later
                // reconnect cannot start it.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    // Clearing the flag even when mayPlay is false means a busy service is never
                    // asked again on a later reconnect in the same launch.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * When connected, keeps the cache service for the context menu actions. It then selects the
     * cache files by name: the shared file first, then this activity's own file merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio209725_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };
    /**
     * While null, the download, delete and auto-play actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheInterface cacheRef;

    // custom broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null field therefore means not registered, and a repeated onStart does not
     * register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background color reported by onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;
    // audio playlist information
    private String statusText;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's object,
     * and PlaylistManagerReceiver with the manager's current playlist, so code should read the
     * field again rather than keep an older reference.
     */
    private Playlist playlist;
    // user interface views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters and helpers. Some are reset to null in
     * onStop so they are found again after the activity returns.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // track info
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. The lookup callbacks fill them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation under keys of matching names.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null while the progress dialog is up and is
     * saved as GettingTrackInfo. It is cleared when a lookup finishes, when the asset cannot be
     * opened, when the progress dialog is cancelled while a task runs, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream url that TrackInfoStatusListener recorded as bad. isNewBadUrl reads it to skip a
     * repeat lookup, and it is saved under LastBad7Html. Declared volatile so a write made on
     * another thread is seen by the reader.
     */
    volatile String lastBadUrl;
    // runtime state information
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first point where both the
     * playlist and the service exist plays track 0 if the service is idle, then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefresh is true. showRefreshItem and
     * hideRefreshItem expand and collapse its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while refreshItem was still null, so
     * onCreateOptionsMenu can apply it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // blinking timer for current track time indicator
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips timeBlinkVisible and shows or hides the time text, which makes the
            // time blink while paused. Code that stops the blinker also sets the view visible,
            // because a stop can land on the hidden phase.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * whichPermission is one of the EXTRA_RINGTONE_TYPE_* values and doubles as the permission
     * request code. trackIndex, the track's position in the playlist, is forwarded to
     * startSetRingtone as trackIndex. Both are stored first because the confirm dialog and
     * onRequestPermissionsResult read them back later.
     */
    private void requestRingtonePermission(int whichPermission, int trackIndex) {
        pendingRequestCode = whichPermission;
        pendingItemIndex = trackIndex;
        // Only the granted branch acts at once. The other branches end in a system request whose
        // answer arrives in onRequestPermissionsResult, with whichPermission as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user and request the permission once confirmed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button requests the permission with the stored
                                // code. The negative button and any other value drop the pending
                                // request, as does cancelling the dialog below.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio209725.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichPermission);
            }
        } else {
            // Permission has already been granted
            switch (whichPermission) {
                // Maps the local codes 1, 2 and 3 to RingtoneManager type constants; any other
                // code starts nothing but still clears the pending values.
                case EXTRA_RINGTONE_TYPE_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case EXTRA_RINGTONE_TYPE_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case EXTRA_RINGTONE_TYPE_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Resetting both to -1 marks that no request is pending, the state onActivityResult
            // tests before retrying.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Builds the share and status text for a track. Worked example: title "Song", empty album,
     * artist "Band" and year "1999" give "Song (Band, 1999)", while a title alone gives "Song". A
     * remote item gets a space and its uri appended, and with no title the uri alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumNotBlank = album != null && album.length() > 0;
                boolean artistNotBlank = artist != null && artist.length() > 0;
                boolean yearNotBlank = year != null && year.length() > 0;
                if (!albumNotBlank && !artistNotBlank && !yearNotBlank) {
                    nowPlayingText = title;
                } else {
                    String detail = title + " (";
                    if (albumNotBlank) detail = detail + album;
                    // Each ", " separator is added only after an earlier part was written, so a
                    // missing album or artist leaves no leading comma; for example album and year
                    // alone give "Song (Album, 1999)".
                    if (artistNotBlank) {
                        if (albumNotBlank) detail = detail + ", ";
                        detail = detail + artist;
                    }
                    if (yearNotBlank) {
                        if (albumNotBlank || artistNotBlank) detail = detail + ", ";
                        detail = detail + year;
                    }
                    detail = detail + ")";
                    nowPlayingText = detail;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // A null item, or one with no title and no uri, passes an empty argument. The share code
        // compares the result with getString(R.string.listening_to, "") to detect exactly this
        // case and substitute the app name.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Clears the task and pending item at once, then does the dialog work in a runnable posted to
     * the handler, which belongs to the thread that constructed the activity. With null stats or
     * ListenerStats.empty(), only the title and description are filled.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // show collected track and item information
        // the listener stats can be null

        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String info = "";
                    // ListenerStats.empty() is a shared marker for "no information" and is compared by
                    // identity
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty station name is appended after a blank line: title "Jazz"
                        // and name "Station" give "Jazz", an empty line, then "Station".
                        if (stats.getName().length() > 0) {
                            trackInfoTitle += eol + eol + stats.getName();
                        }
                        // The listener block has five lines, each read from the stats object:
                        // online or offline from a non-zero status, current and unique listeners,
                        // peak, maximum and bitrate.
                        info += getString(stats.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        info += getString(R.string.metadata_current_listeners, stats.currentListeners,
                                stats.uniqueListeners) + eol;
                        info += getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                        info += getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                        info += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked so values left from an earlier file
                    // lookup do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this activity's playlist and separately to the service's playlist, since
     * the two can be different objects. It then persists the mode name under PLAYLIST_MODE and
     * shows the toast; menu items pass null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // set the current shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, and commit writes it before returning.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same shape as setPlaylistMode, except the service is told through setRepeatMode rather than
     * by writing its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // set the current repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // audio playlist and preferences information
    int themeResId = -1;
    /**
     * Keys in the named audio preferences file from getAudioPreferences; the values stored are
     * enum names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // runtime state and event information
    private static final int EXTRA_RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These codes are distinct from the RingtoneManager TYPE values. They serve as permission
     * request codes, and the switches in requestRingtonePermission and onRequestPermissionsResult
     * translate them to RingtoneManager types.
     */
    private static final int EXTRA_RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int EXTRA_RINGTONE_TYPE_ALARM = 3;
    /**
     * -1 in both means no request in progress. Both are set when a ringtone action starts and
     * reset after every outcome, whether granted, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is read only when there is
     * no saved state, so a recreation does not start playback again; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * One toast reused by showToast, so a new message replaces the one already on screen.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int tintColor = -536870913;
    // menu item capabilities
    private boolean ringtoneAllowed = false;
    /**
     * Each capability flag controls whether onCreateTrackContextMenu adds the entry, and
     * onContextItemSelected checks it again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareInActionBar = false;

    /**
     * Phase of the blink: the next tick shows the time when this is true and hides it otherwise.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Polls the service position once a second while it plays. Each run shows the position, or
     * 0:00 when the service reports -1, and reposts itself only if isPlaying is still true, so the
     * loop ends by itself on pause or stop. It posts through the seek bar when one is set and
     * through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker =
            new ParentChecker();

    /**
     * Created during construction on the main thread and so bound to its looper; used to run
     * dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * statusText is updated even when the view is not found, so the text is still written to the
     * saved instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the time view on first use and keeps it; onStop does not reset this one.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Turns a RingtoneManager type into its label for the toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * startSetRingtone refuses to start unless the state is MEDIA_MOUNTED; a read-only mount
     * reports a different state and fails the check too.
     */
    private static boolean isExternalStorageMounted() {
        // determines whether the external storage is available
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes telephony when the TelephonyManager is unavailable, and reports false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        // determines whether the device supports telephony
        boolean hasTelephony = true;
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks run in a fixed order: storage, playlist, valid index, live stream, then telephony for
     * the ringtone type. The first failure shows a long toast and nothing starts. Example: on a
     * device whose phone type is NONE, a ringtone request gets the no-telephony warning, while
     * notification and alarm requests still start the service.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // starts a background service to set the track selected
        // the ringtone type will be RINGTONE, NOTIFICATION, or ALARM

        // trackIndex is the position of the track in the playlist
        // track will be null if the index is invalid

        // the following permission must have been requested and granted
        // android.permission.WRITE_EXTERNAL_STORAGE

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.source.isLiveStream()) {
                        String warning = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String warning = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    } else {
                        // The track, the playlist folder and the RingtoneManager type travel as
                        // extras. Outcomes come back as the RINGTONE_SET and ERROR broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String warning = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    // android 6.0 permission requirements
    // request the permission from the user explicitly if not already granted

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime check for this setting, so the answer is true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The write-settings answer does not come through onRequestPermissionsResult. The system
     * settings screen is opened for result, and onActivityResult re-enters
     * requestRingtonePermission with the stored code and index if access was granted.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // request the write settings permission
        pendingRequestCode = permissionCode;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this application's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app742068"));
                                startActivityForResult(intent, REQUEST_ANDROID_M_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Request code that onActivityResult matches to continue the ringtone chain after the settings
     * screen closes.
     */
    private static final int REQUEST_ANDROID_M_WRITE_SETTINGS = 50;

    /**
     * the request codes here are the EXTRA_RINGTONE_TYPE_* values sent by
     * requestRingtonePermission. pendingItemIndex holds the track position. An
     * empty grantResults array means the request was cancelled and nothing is started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case starts the matching RingtoneManager type for the stored track only on a grant;
        // a denial or an empty result array starts nothing.
        switch (requestCode) {
            case EXTRA_RINGTONE_TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case EXTRA_RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case EXTRA_RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes outside 1 to 3 are not ours and go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the superclass, so a later
        // settings result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // end android 6.0 permission requirements

    private void loadPlaylistFromResources() {
        // start the playlist manager service to expand the playlist from resources
        // executed from the refresh menu item or when no saved playlist could be loaded

        Intent getPlaylist = new Intent("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio209725_PlaylistManager.class);

        // The playlist described here (name, automatic source, current shuffle mode, repeat off,
        // this class as owner) is registered with the manager before the EXPAND intent is sent.
        // Completion arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or as an ERROR
        // broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio209725/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio209725_PlaylistManager.setCurrentPlaylist(playlist);

        // The four resource arrays are passed by id. The file name given below is the same json
        // name that onCreate passes to the LOAD action, and the last extra asks for a save after
        // expanding.
        getPlaylist.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio209725_track_files);

        getPlaylist.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio209725_track_titles);

        getPlaylist.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio209725_track_descriptions);

        getPlaylist.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio209725_track_types);

        getPlaylist.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME",
                "Radio209725_playlist.json");

        getPlaylist.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(getPlaylist);

        // Starts the refresh progress indicator, or remembers to start it once the menu exists;
        // PLAYLIST_EXPANDED and ERROR_EXPANDING hide it again.
        showRefreshItem();
    }

    /**
     * Besides rebinding the adapter, this is one of the two places that consume auto-play. It does
     * so only when both the playlist and the service exist; otherwise the flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        // refresh the track list based on the current playlist
        // this is safe to call when the playlist is null

        if (recyclerView == null) return;
        // The adapter is created on the first call and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            // create a new adapter for displaying the playlist tracks
            TrackListAdapter adapter = new TrackListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio209725);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveScrollPosition each time the playlist is refreshed.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped or paused
            // on a different playlist. Both branches that reach the last line clear
            // autoPlayPending, so an explicit track also cancels the first-track auto-play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Lowercases the literal, so the result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        // event name used for analytics
        return "Radio".toLowerCase() + "_event";
    }

    // activity overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: controls are inflated and wired, the list is prepared, saved
        // state is restored, and the launch intent sets the auto-play flags. Only then is the
        // playlist either requested from the manager or built from resources, so the auto-play
        // flags are ready before any playlist arrives.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio209725_activity_title);

        // inflate the radio transport controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID, the inflated root keeps the id given in its own layout instead of taking a
        // new one from the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the result is used without a null check here and
        // in later adapter calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; used for the app name in the share text.
        if (themeResId == -1) {
            themeResId = AppUtils.getThemeResId(this);
        }

        // restore the user interface state
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time also counts as an active track info dialog, which
            // sets the saved playlist's maximum age to zero below.
            if (pendingItem != null) {
                trackInfoActive = true;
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
            // startProgressWhenReady and needRefresh are restored so the recreated menu shows the
            // same refresh item and progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh start; after a recreation the field stays -1, so rotating the
            // screen does not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Examples: a fresh launch from the launcher gives true, and a launch with
        // fromNotification set gives false, so opening from the notification does not restart the
        // first track. Any recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no new load is started; the running one reports
        // through the receiver registered in onStart.
        if (!Radio209725_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio209725_track_types,
                    R.array.Radio209725_track_files);
            if (playlistExpandable) {
                // load the saved playlist, refreshing it when it is too old
                needRefresh = true;
                // 86,400,000 ms is 24 hours; the age drops to zero when a track info dialog or
                // lookup is being restored.
                long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.action.LOAD",
                        null, this, Radio209725_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME",
                        "Radio209725_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // build the playlist directly from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio209725/radio_playlist_5";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Radio209725_track_files,
                        R.array.Radio209725_track_titles,
                        R.array.Radio209725_track_descriptions,
                        R.array.Radio209725_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaybackMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a load, both flags are recomputed from the resources;
                // after a recreation the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio209725_track_types, R.array.Radio209725_track_files);
            }
            // Shows the refresh progress again if an expand that started earlier is still running.
            if (Radio209725_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's primary color; onToolbarSwatchReady
        // calls it again later with the swatch text color.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // perform our own technique of coloring the window based on the toolbar
        return false;
    }

    @Override
    protected void setContentView() {
        // sets the content view of the activity on creation

        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the control bar color unchanged. A bodyTextColor of -1 makes
     * applyToolbarColor fall back to the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // handle theme information from the toolbar

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio209725_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // used to determine the parent link of this activity

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the string "material" as given.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // returns true when the toolbar will be used in the main activity layout
        return true;
    }

    /**
     * Saves the first fully visible row, together with the playlist's player state and current
     * index, to this activity's preferences; restoreScrollPosition later reads the row back.
     */
    @Override
    public void onPause() {
        // the activity is being paused
        super.onPause();

        // save the scroll position, player state, and track index
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        // the activity is being resumed
        super.onResume();
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before delegating; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pairs with onStop, which undoes each step here. The binding flags and receiver fields let
     * both run repeatedly without binding or registering twice.
     */
    @Override
    public void onStart() {
        // bind to the audio service and register broadcast receivers
        // refresh the UI

        super.onStart();

        // load the current player type from audio preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // start and bind the playback service
        if (!serviceBound && !bindPending) {
            // bindPending is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            bindPending = true;
            // The intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // register broadcast receivers to handle events in the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register broadcast receivers to handle events in the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register broadcast receivers to handle events in the playlist manager service
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // refresh status in case we missed messages while away from the activity
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // perform cleanup when the activity is not active
        super.onStop();

        // Saves the playlist on each stop of an expandable playlist, unless the manager is already
        // saving one.
        if (playlistExpandable && !Radio209725_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel background tasks that lose interest when the activity stops
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from services and unregister broadcast receivers
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind that is still pending, so no connection callback
            // arrives after the activity has stopped.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clean up UI references
        trackTitleView = null;
        // These views are looked up again on next use. A null trackTitleView also makes
        // refreshPlayerUi rewrite the title.
        seekBar = null;

        hideRefreshItem();
        // the service connection restarts the blinking on the next start
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // don't do anything here
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save the track info and other user interface state information

        super.onSaveInstanceState(outState);

        // The pending item is written only when set; onCreate reads its absence as no lookup in
        // progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view while it is shown; otherwise the last
        // stored offset is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // the state is restored in onCreate
        super.onRestoreInstanceState(savedInstanceState);
    }

    // methods called in response to event in the user interface

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and sends the play action with the playlist's
        // current index, so the track the playlist marks as current is the one started.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    }
                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous and next are forwarded to
                // it. Otherwise only the playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String error = getString(R.string.error_no_playlist);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String error = getString(R.string.error_no_playlist);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes based on getPlaybackMode, which reads this
                // playlist's mode first.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A null playlist
                // counts as OFF, so the first tap moves to ONE_TRACK and setRepeatMode still
                // informs the service.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored and play nothing.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set even when nothing is played, which moves the highlight. The track
     * is looked up through the adapter, and nothing is sent when the adapter has no item there or
     * audioService is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", position);
            startService(playIntent);
            // refreshPlayerUi writes the title only when trackTitleView is null, so clearing it
            // here makes the new track's text appear.
            trackTitleView = null;
            // If the binding was lost, the play intent is reused as the bind intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id names the action, and
     * onContextItemSelected decodes both. Group 6 is track info; groups 1 to 4 are ringtone,
     * notification, alarm and share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check startSetRingtone
                // makes later.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if  (notificationAllowed) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if  (alarmAllowed) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handle context menu selection to start background processing
        // use the groupId to determine the specific action the user requested

        int position = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the superclass untouched.
        if (position == -1) {
            // this event had no data - pass it along to the next handler
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // start a task to change the system ringtone to this sound
                if (ringtoneAllowed) {
                    // Write-settings access is checked first. With it, the storage permission is
                    // requested next; without it, the settings screen opens and onActivityResult
                    // continues the chain with the same code and position.
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                EXTRA_RINGTONE_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(
                                EXTRA_RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                // start a task to change the system notification sound to this sound
                if  (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                EXTRA_RINGTONE_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(
                                EXTRA_RINGTONE_TYPE_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {
                // start a task to change the system alarm sound to this sound
                if  (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                EXTRA_RINGTONE_TYPE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(
                                EXTRA_RINGTONE_TYPE_ALARM, position);
                    }
                }
                break;
            }
            case 4: {
                // use the intent and action send to share the selected item
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String error = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String subject = buildNowPlayingText(track);
                            // Falls back to naming the app when the track text is empty, detected
                            // by comparing with the string built from an empty argument.
                            if (subject.length() == 0 || subject.equals(getString(R.string.listening_to, ""))) {
                                subject = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        } else {
                            error = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        error = getString(R.string.error_no_playlist);
                    }
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only stores the track and shows the progress dialog. onPrepareDialog starts the
            // actual lookup, so a recreated progress dialog can run it again from the saved
            // pending item.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 11: {
                // start streaming this item in the background
                Intent playIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams are queued; for others
                        // this case does nothing.
                        if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // pending intent to construct
                            int rcOnComplete = RequestCodes.next();
                            boolean needSaveOnComplete = false;
                            Playlist startPlaylist = playlist;
                            playIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                            if (startPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_ID",
                                        startPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio209725_PlaylistManager.getActionPrefix());
                            String trackTitle = audioItem.title;
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TITLE", trackTitle);
                            }
                            String autosaveFilename = "Radio209725_playlist.json";
                            Intent playlistLoadIntent = Radio209725_PlaylistManager.createLoadIntent(this,
                                    autosaveFilename);
                            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            // The completion PendingIntent wraps the play intent with the track
                            // index, playlist id, manager prefix and load intent, and is handed to
                            // the cache service with auto-play requested.
                            PendingIntent onComplete = PendingIntent.getService(this, rcOnComplete, playIntent, 0);
                            if (onComplete != null) {
                                // A bound cache service gets a direct call. Otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // completion intent as extras.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, needSaveOnComplete,
                                            true, onComplete);
                                } else {
                                    // start the cache service in case it isn't already running
                                    Intent svcIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT", onComplete);
                                    startService(svcIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                String error = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // start downloading this item in the background
                // do not automatically play after caching
                Intent svcIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same filter as the streaming case, but with no completion intent and
                        // AUTOPLAY false.
                        if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // start the cache service in case it isn't already running
                                svcIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel downloading this item
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen row through playTrackAt.
            case 14:
            case 15:
                // play the item at the selected index position
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // pause playback if the item is playing
                Intent svcIntent;
                // Pause and stop act only when the row is the current index of the playlist the
                // service holds; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    svcIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case 17: {
                // stop playback if the item is playing
                Intent svcIntent;
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case 18: {
                // reset the cache progress of the item, stopping it first if it is playing
                boolean refreshView = false;
                // When the row is the current track, playback is stopped before its cache progress
                // is reset to 0. Other rows only get the reset, and only when the cache service is
                // bound; the list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemPath(position), 0);
                        }
                        refreshView = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemPath(position), 0);
                        refreshView = true;
                    }
                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete the cached item from storage without a dialog
                Intent svcIntent = null;
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        // Deletion goes directly to the bound cache service, or through a DELETE
                        // intent otherwise, with no confirmation.
                        if (cacheService != null) {
                            cacheService.deleteCache(cacheItem.uri);
                        } else {
                            // start the cache service to delete the cache entry
                            svcIntent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", cacheItem.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its action did nothing.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // handle the response for intent requests that were launched

        switch (requestCode) {

            // Retries the ringtone request only when access is now granted and both pending values
            // were set; a refusal drops the pending request.
            case REQUEST_ANDROID_M_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // default implementation is to finish the activity
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // load the content ad

        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the xml menu description from the resource id

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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

        // The refresh item is kept only while needRefresh is true. Its reference is stored for the
        // progress helpers, and a progress request made before the menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through a base-class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // create and return a dialog with id passed in

        Dialog dialog;
        switch (id) {
            case (TRACK_INFO_DIALOG): {
                LayoutInflater factory = LayoutInflater.from(this);
                // The dialog view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save no longer
                            // marks the dialog as showing.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case (GETTING_TRACK_INFO_DIALOG): {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running task and clears the pending item. With no task
                // running, the cancel itself only dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog call, so each showing reloads the text from the
        // fields. Artist, album, year, listener info and description each have a heading, a
        // divider and a text view, shown when the field is non-empty and set to GONE otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = "";
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null)  artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null)  albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null)  yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)  shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, so it runs after
                            // the new text has been laid out. trackInfoScrollY is 0 for a new
                            // lookup and the saved value after a recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)    descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)     descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // Live streams are queried for listener statistics; other items have their tags
                // read from the asset or the file.
                if (item.source.isLiveStream()) {
                    // live streams get their information from the stream metadata

                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.StatusListener shoutcastCallback = new ShoutcastInfoTask.StatusListener() {
                            @Override
                            public void onTrack(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                // Status reports are forwarded to a TrackInfoStatusListener, which
                                // may record the url as bad for the next request.
                                new TrackInfoStatusListener(Radio209725.this, item).onStatus(url, code);
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastCallback);
                        trackInfoTask = shoutcastInfoTask;
                        String url = item.uri;
                        shoutcastInfoTask.execute(new String[]{url});
                    } else {
                        // don't make another request for the last bad url
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(PlaylistInfo info) {
                            new TrackInfoCallbackHandler(Radio209725.this, item).onTrackInfoLoaded(info);
                        }
                    };
                    // asset paths are relative to the playlist's audio folder, when a
                    // playlist is loaded. If the asset cannot be opened, the dialog is
                    // still shown, with a null track.
                    if (item.isAsset()) {
                        // use the asset manager to extract the audio information

                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "intro.mp3" open the asset
                            // "radio/intro.mp3"; a null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(path);

                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }

                    } else {
                        // read the metadata from the file path
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataCallback);
                        trackInfoTask = fileMetadataTask;
                        // Items that are not assets are read by path from the item's uri.
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog has nothing to wait for, so its removal
                // is posted to run once preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null url counts as not new, so a stream without a uri is never queried.
     */
    private boolean isNewBadUrl(String url) {
        // returns false if the url is the last one that failed
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle selection of an item in the activity menu bar

        boolean result = true;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                String error = getString(R.string.no_current_track);
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                // create an intent to share
                Intent shareIntent = null;
                String subject = "";
                // With a track in the service, the subject is its now-playing text (unless that is
                // the no_track string), followed by the uri for remote items. Without one, it is
                // built from the playlist's current item. An empty result falls back to the app
                // name, as in the context menu share.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (subject.length() > 0) subject += " ";
                        subject += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        subject = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (subject.length() == 0 || subject.equals(getString(R.string.listening_to, ""))) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Saves the scroll row first, so the list returns to it once the expanded playlist is
            // shown.
            case R.id.refresh: {
                // reload the playlist from resources
                saveScrollPosition();
                loadPlaylistFromResources();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on: {
                // set shuffle mode on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // These return false, so the superclass also receives the item after the mode is
                // set.
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                // set shuffle mode off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // turn off repeat functionality
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    // With no playlist the repeat items are passed on to the superclass unchanged.
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // repeat the current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                // repeat the track list
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.stop: {
                // stop the current track
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //methods used with the playlist service

    public class AudioServiceReceiver extends BroadcastReceiver {
        // AudioService sends status change to activity with this broadcast receiver

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // events for another playlist do not change these controls.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant; a missing or
                // unknown value throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button and resets
                        // the position display to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here if needed. Stopped shows 0:00 and the
                        // play button, and clears the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the controls, which also restarts the one-second
                        // progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused starts the blinking time display; the other handled states stop
                        // it and make the time visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar when one is set and always to the time text;
                // the position defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String song = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text received while the
                // service is stopped is blanked instead, unless the title already reads no_track.
                if (song == null || song.length() == 0) {
                    song = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            song = "";
                        }
                    }
                }
                setTrackTitle(song);
            } else if ("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("com.mivorio.dev641680.app742068.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String message = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // cache service broadcasts are ignored

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSamePlaylist reports
        // equal to this one. Most controls and broadcasts are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String filename) {
        // Checks the file the cache service maps the name to; a null or empty name, or an unbound
        // cache service, gives false.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Does nothing unless the service is playing this playlist. With a track loaded, it shows the
     * position (0:00 for -1), sets the title only when the title view is not yet known, and starts
     * the progress loop if playing. The buttons then follow isPlaying.
     */
    private void refreshPlayerUi() {
        // refresh the user interface to reflect the current state, track, and position
        // this is safe to call before and after the AudioService is bound

        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                // Each call made while playing posts another progressUpdater run one second ahead.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // methods used with the set ringtone service

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing is reported when the ringtone was set
            } else if ("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported
            }
        }
    }

    // playlist manager UI methods (expand and save service)

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // receives playlist events from the playlist manager service
            String action = intent.getAction();

            // startAfterRefresh is computed before the field is replaced, so it compares the
            // service's playlist with the previous one. The shuffle mode is read before the
            // replacement too and carries over, while repeat is reset to OFF.
            if ("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // assign the loaded playlist
                boolean startAfterRefresh = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist loadedPlaylist = Radio209725_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The loaded playlist goes to the service, keeping its playing position, then
                    // is shown and saved back to the json file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service had no playlist or held the previous one, it is given the
                    // new object again, along with player type 3.
                    if (startAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // Restarts the blink if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist isn't loaded - expand it from resources
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since the expand request
                // already asked the manager to save; the refresh progress is hidden afterwards.
                boolean startAfterRefresh = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist loadedPlaylist = Radio209725_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (startAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no operation
            } else if ("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws for a STATUS string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect, stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // private playlist helper methods

    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // hand the loaded playlist to the service, keeping the position of the track being played
        if (audioService != null && loadedPlaylist != null) {
            // If the service holds no playlist, the loaded one is simply handed over. Otherwise,
            // when the service's playlist does not match, it must at least be the same playlist or
            // nothing changes; in that case the service's track position is carried into the
            // loaded copy.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and loadedPlaylist are
                // the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Worked example: the service's copy has index 4, but its item there differs
                    // from the service's current item. The current item is then searched in the
                    // loaded list, first with indexOf and then by uri; if found at 2, index 2 is
                    // set. No current item gives -1, and the index is left alone.
                    int listIdx = servicePlaylist.getCurrentIndex();
                    if (listIdx == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(listIdx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            listIdx = loadedPlaylist.indexOf(item);
                            if (listIdx == -1) {
                                listIdx = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            listIdx = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(listIdx)) {
                        loadedPlaylist.setCurrentIndex(listIdx);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the list rows
                // show the service's state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent is sent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        // save the playlist in json format for retention between activity starts
        Intent saveIntent = new Intent("com.mivorio.dev641680.app742068.Radio209725.PlaylistManager.action.SAVE", null,
                this, Radio209725_PlaylistManager.class);

        String filename = "Radio209725_playlist.json";
        saveIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", filename);

        // hand the playlist to the manager for saving
        Radio209725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state for a different playlist shows the play button here; exactly one of play
        // and pause is visible afterwards.
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prefers this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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
     * A named private preferences file, separate from getPreferences, which holds the scroll row.
     */
    private SharedPreferences getAudioPreferences() {
        String name = "com.mivorio.dev641680.app742068.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences(name, mode);
    }

    /**
     * -1 takes the toolbar theme's primary color if the theme attribute resolves; otherwise
     * activeColor keeps its previous value. Play, pause, stop, title and time are all colored with
     * activeColor.
     */
    private void applyToolbarColor(int color) {
        // apply the color to the player controls
        // -1 selects the color of the toolbar theme

        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        tintColor = activeColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView)findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }

        TextView nowPlayingTime = (TextView)findViewById(R.id.time_current);
        if (nowPlayingTime != null) {
            nowPlayingTime.setTextColor(activeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // handles saving and restoring the scroll position of the list view

    private static final String PREF_PLAYLIST_POSITION = "listIndex";
    /**
     * Keys in getPreferences for the list row, the player state name and the current index written
     * by saveScrollPosition.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * A missing key scrolls to row 0.
     */
    private void restoreScrollPosition() {
        // scroll to the last index that was saved
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        // save the first completely visible item for restoring
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, so 0 is saved
            // instead.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) scrollIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_POSITION, scrollIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty text is ignored and the current toast stays.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // reuse the toast and show it again with the new text
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * the same listener is passed to both buttons, so it has to branch on its which argument
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Back or a touch outside the dialog triggers cancelListener rather than listener, which
        // is why both callers reset the pending values in both places.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * With the menu item available, the progress shows at once and the pending flag is cleared;
     * before the menu exists, the request is only remembered.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress when the item exists and always clears the pending request, so a
     * later menu creation does not show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the cache entries for the playlist in line with the files on disk and, when the
     * service is bound, with playback. Saved entries lose the flag when caching is off or the file
     * is gone, and downloaded ones either gain it or reset to NONE. The current item's entry
     * reflects playing, streaming or paused. The task returns whether anything changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio209725 owner;

        @Override
        protected final Object doInBackground(Object[] values) {
            // owner must be set before execute, since every field access in the task goes through
            // it.
            final Playlist playlist = owner.playlist;
            boolean needUpdateList = false;
            if (playlist != null && owner.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When this playlist is not in the service, the current item is
                    // AudioItem.empty(), and playlistActive being false keeps the status block
                    // below from running.
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // a saved entry stays saved only when the cache is enabled
                                // and its file still exists. A downloaded entry becomes
                                // saved when its file exists, and goes back to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setSaved(url, false);
                                        needUpdateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setSaved(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdateList = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // queued entries are started only when auto-download is on.
                                // Entries marked playing or streaming that are no longer
                                // the current item are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // start downloading queued items
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdateList = true;
                                }
                            }
                            if (playlistActive && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(url, playState);
                                needUpdateList = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the saved and downloaded reconciliation runs;
                    // playback states are left as they are.
                    int numItems = owner.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setSaved(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdateList = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            return needUpdateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && updateList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Opens the track info dialog with only the item's title and description, after removing the
     * progress dialog and clearing the lookup state and every other field.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio209725 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio209725 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(GETTING_TRACK_INFO_DIALOG);
            this.radio.trackInfoTask = null;
            this.radio.pendingItem = null;
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fills the track info fields from a PlaylistInfo, then shows the track info dialog in place of
     * the progress dialog.
     */
    static final class TrackInfoCallbackHandler implements TrackInfoCallback {
        final Radio209725 radio;
        final AudioItem item;

        TrackInfoCallbackHandler(Radio209725 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(PlaylistInfo trackInfo) {
            this.radio.removeDialog(GETTING_TRACK_INFO_DIALOG);
            this.radio.trackInfoTask = null;
            this.radio.trackInfoTitle = this.item.title;
            // A null result leaves artist, album and year empty, so onPrepareDialog hides their
            // sections.
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }

            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.pendingItem = null;
            this.radio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Receives stream lookup results: statistics go to showTrackInfo, and status codes may mark
     * the url as bad.
     */
    static final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener {
        final Radio209725 radio;
        final AudioItem item;

        TrackInfoStatusListener(Radio209725 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrack(ListenerStats stats) {
            this.radio.showTrackInfo(this.item, stats);
        }

        @Override
        public final void onStatus(String url, int code) {
            // Only codes -3 and -1 keep the url in lastBadUrl.
            if (code == -3 || code == -1) {
                // Once recorded, isNewBadUrl returns false for this url, so the next info request
                // for the stream opens the dialog at once without a lookup.
                this.radio.lastBadUrl = url;
            }

        }
    }
}
