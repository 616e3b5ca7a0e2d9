/*
 * Shows a list of radio tracks and streams taken from resource arrays, plays them through a bound
 * audio service, and offers per-track actions: setting a ringtone, notification or alarm sound,
 * sharing, showing track details and managing cached downloads. onCreate either builds the
 * playlist directly from the arrays or asks the playlist manager service to load or expand a saved
 * JSON copy; that result arrives in PlaylistManagerReceiver and is reconciled with the service's
 * own playlist. onStart binds the audio service and registers local broadcast receivers, and
 * onStop unbinds, unregisters and saves an expandable playlist. Between the two, service
 * broadcasts drive the play/pause buttons, the title, the seek bar and an elapsed time that blinks
 * while paused. A one-time auto-play request from a fresh launch is consumed by whichever of the
 * service connection or the playlist refresh first sees both a playlist and a service.
 */
package com.mivorio.dev641680.app742068;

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
 * Acts as its own click listener for the play, pause and stop buttons registered in onCreate. It
 * is also the track click and context-menu listener handed to TrackListAdapter in
 * refreshPlaylistView, so row taps land in onTrackClick and long-presses land in
 * onCreateTrackContextMenu.
 */
public class Radio209722 extends MivorioActivity
        implements View.OnClickListener,
                TrackListAdapter.TrackClickListener,
                TrackListAdapter.TrackContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * Theme resource id, -1 until onCreate resolves it. Both share actions pass it to
     * AppUtils.getAppName for the fallback text used when no track can be described.
     */
    int themeResId = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist, null until it is built from the resource arrays or delivered by the
     * playlist manager. When the service holds the same playlist, this field is replaced by the
     * service's own instance, after which index and state changes are shared with the service.
     */
    private Playlist playlist;
    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable
     * queries it with a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It routes
     * loading through the playlist manager, makes onStop save the playlist and makes onRestart
     * refresh ads. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It is set alongside playlistExpandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item captured in onCreateOptionsMenu, or null before the menu exists or when the
     * item was removed. While it is null, startRefreshSpinner falls back to setting
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start was requested before the menu existed. onCreateOptionsMenu starts
     * the spinner at that point, and stopRefreshSpinner clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index to play once the service and the playlist are both present, or -1 for none.
     * onCreate reads it from the AutoPlayTrack extra only on a fresh launch.
     */
    private int autoPlayTrack;
    /**
     * Request to play track 0 once the service and the playlist are both present. It is true only
     * on a fresh launch that did not come from a notification, and it is cleared as soon as either
     * consumer handles it.
     */
    private boolean autoPlayPending;
    private static boolean firstRun = true;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text and state of the track details dialog (id 2). These fields are package-private so the
     * static helper classes at the end can write them. onSaveInstanceState stores them so a
     * recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up, or null. It is
     * saved as a parcelable so that a recreated activity knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose status lookup reported a bad response code. isNewBadUrl compares
     * against it so that the same stream skips a fresh network lookup. It is volatile so that a
     * write from a listener callback is seen by later reads on any thread.
     */
    volatile String lastBadUrl;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * round trip, both -1 when none is waiting. They carry the request through the system
     * permission dialog or the write-settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers any that is
     * null, and onStop unregisters and clears all three.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * Cache service set by cacheConnection. When it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheInterface cacheHandle;
    private Radio209722.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Views looked up lazily by their setters. onStop clears trackTitleView and seekBar so they
     * are looked up again after the next start.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Tint that applyThemeColors applies to the play, pause and stop icons and to the title and
     * time text; applyThemeColors also derives secondaryColor from it.
     */
    private int primaryColor;
    private int secondaryColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set by the connection callback. bindPending covers the gap between
     * bindService and that callback. onStop unbinds if either flag is set.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Feature switches, all false from the constructor. Each must be true for its context-menu
     * entry, its action in onContextItemSelected, or the share menu action to appear or run.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared against the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    /**
     * Visibility that the next blink tick applies to the time view; it is flipped after every
     * tick.
     */
    private boolean timeBlinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and the asset failure path post their UI work through
     * it.
     */
    private final Handler mainHandler;
    private int lastRotation;
    /**
     * Content view of the details dialog, inflated each time dialog 2 is created. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private int swatchColor;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // When the bind completes, this stores the service and refreshes the title, time and
        // buttons. It restarts the blink if our playlist is paused there, then reconciles the
        // playlists. If the service holds the same playlist, the activity adopts the service's
        // instance and the adapter shows it. If the service has no playlist or an empty one, the
        // service receives ours. Any pending auto-play request is handled last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that only hands out a reference. The result is checked
            // for null below before any call is made on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // The blink marks a paused track, so it restarts only when the paused service is
            // playing this activity's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object, rather than keeping a separate copy, keeps
                    // the current index and player state shown by the list in step with playback.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so prev, next and
                    // auto-play act on this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the generic "play first track"
                // request. The early return skips that request, and both flags are cleared so
                // playback starts only once. Neither interrupts a service that is playing, or
                // paused on this playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Examples: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays. If the service is paused on another playlist, track 2 also plays. If the
                // service is playing anything, nothing starts, but the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the shared cache file is selected first, then this activity's own cache file
        // is merged into it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio209722_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The two branches are otherwise identical. When the seek bar exists it also receives
            // the position and carries the next tick; otherwise the time view carries it. A
            // position of -1 is shown as 0:00. The next tick is posted only while isPlaying() is
            // true, so the loop ends by itself on pause or stop.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public Radio209722() {
        // marker for "no color resolved yet"
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareActionEnabled = false;
        this.timeBlinkVisible = false;
        // Each tick swaps the time view between shown and hidden. Starting from timeBlinkVisible
        // false, the first tick hides the view and the second shows it again. Ticks that arrive
        // before the view has been looked up do nothing.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        // -1 means no track was requested; onCreate overwrites it from the intent.
        this.autoPlayTrack = -1;
    }

    /**
     * Builds share text for one item as the listening_to string wrapped around a description. With
     * a title, metadata goes in parentheses in album, artist, year order, skipping empty parts;
     * for example, title Song, no album, artist Band and year 1999 give Song (Band, 1999). Remote
     * items get a space and their URI appended. Without a title, the URI alone is used, with no
     * remote suffix.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if(hasAlbum) {
                        result = result + album;
                        if(hasArtist) {
                            result = result + ", " + artist;
                        }

                        if(hasYear) {
                            result = result + ", " + year;
                        }
                    } else if(hasArtist) {
                        result = result + artist;
                        if(hasYear) {
                            result = result + ", " + year;
                        }
                    } else if(hasYear) {
                        result = result + year;
                    }

                    result = result + ")";
                } else {
                    result = title;
                }

                if(item.isRemote()) {
                    if(result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + item.uri;
                }
            } else {
                title = item.uri;
                if(title != null && title.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor URI, yields listening_to of an empty string.
        // Callers detect this by comparing against that exact value and then substitute the app
        // name.
        return this.getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a sound, reached once write-settings access is held. Without storage
     * permission it asks for it, showing an explanation dialog first when the system says a
     * rationale is due. It passes the sound type as the request code so onRequestPermissionsResult
     * can route the result. The pending fields are stored first because both dialog paths finish
     * later, in callbacks.
     */
    private void requestSetSound(int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = index;
        // Any result other than PERMISSION_GRANTED means storage access is not yet held.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Declining clears the pending request so a
                            // later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio209722.this.pendingPermissionType = -1;
                                Radio209722.this.pendingItemIndex = -1;
                                return;
                            // The pending fields are kept because
                            // onRequestPermissionsResult needs the index.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio209722.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio209722.this.pendingPermissionType);
                                return;
                            default:
                                Radio209722.this.pendingPermissionType = -1;
                                Radio209722.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio209722.this.pendingPermissionType = -1;
                        Radio209722.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm sound. Any other value
            // sets nothing, but the pending request is still cleared.
            switch(type) {
                case 1:
                    this.setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * The dialog work is posted to mainHandler, so callers on any thread can use this method. It
     * closes the progress dialog, fills the detail fields for a stream with album, artist and year
     * blanked, and opens the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio209722.this.removeDialog(3);
                    String shoutcastText;
                    // Null stats and the shared instance returned by empty() are both treated as
                    // having no listener data. The stream section is then left empty, so
                    // onPrepareDialog hides it.
                    if(stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(stats.getName().length() > 0) {
                            // With a station name, the title becomes the item title, a blank line,
                            // then the name, separated by the platform line separator.
                            Radio209722.this.trackInfoTitle = item.title + newline + newline + stats.getName();
                        } else {
                            Radio209722.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status; current and unique listeners; peak
                        // listeners; maximum listeners; and bitrate, each built from its own
                        // format string.
                        shoutcastText = Radio209722.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + Radio209722.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
                                + Radio209722.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline
                                + Radio209722.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + newline
                                + Radio209722.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Radio209722.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio209722.this.trackInfoShoutcast = shoutcastText;
                    Radio209722.this.trackInfoArtist = "";
                    Radio209722.this.trackInfoAlbum = "";
                    Radio209722.this.trackInfoYear = "";
                    Radio209722.this.trackInfoDescription = item.description;
                    Radio209722.this.trackInfoScrollY = 0;
                    Radio209722.this.showingTrackInfo = true;
                    Radio209722.this.showDialog(2);
                    Radio209722.this.isNewBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
     * back or by an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are shown one at a time: pause while this playlist is playing, play
     * otherwise. Playing a different playlist counts as not playing.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        // Each cached button is looked up again while it is null, so calls made before the views
        // exist do no harm.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the service's path
     * for that name points to an existing file. CacheSyncTask uses it to decide whether a cached
     * copy still exists.
     */
    private boolean cachedFileExists(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * A null URL is never new. Any other URL counts as new if it differs from lastBadUrl, which
     * includes every URL while lastBadUrl is still null.
     */
    private boolean isNewBadUrl(String badUrl) {
        return badUrl != null && !badUrl.equals(this.lastBadUrl);
    }

    /**
     * First step of setting a sound when the app may not change system settings. After an
     * explanation dialog, OK opens the system write-settings screen for this package with request
     * code 50. onActivityResult then checks access again and continues to requestSetSound with the
     * stored type and index. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettings(int type, final int itemIndex) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio209722.this.pendingPermissionType = -1;
                        Radio209722.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app742068"));
                        Radio209722.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio209722.this.pendingPermissionType = -1;
                        Radio209722.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio209722.this.pendingPermissionType = -1;
                Radio209722.this.pendingItemIndex = -1;
            }
        });
    }

    // Brings the given playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is a different playlist altogether, the method returns and the
        // service keeps playing its own. If it is the same playlist in a changed form, the
        // position carries over: the service's index is kept when it still points at the service's
        // current item; otherwise that item is looked up in the new playlist, first by item and
        // then by URI. Otherwise the new playlist takes the service's player state and is handed
        // to the service.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only an index valid for the new playlist is applied. A value of -1, or an
                    // index past its end, leaves the new playlist's own current index in place.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, in which case the new one is handed
            // over unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It then persists the enum name under PLAYLIST_MODE with a synchronous commit.
     * The menu paths pass null text and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * value is stored under REPEAT_MODE. The repeat indicator passes toast text; the menu items
     * pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        SharedPreferences preferences;
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * One Toast is reused, so rapid calls replace the text instead of queuing several toasts.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * A text color of -1 means the primary color is resolved from the toolbar theme. If that theme
     * attribute is absent, primaryColor keeps its previous value, which starts as the
     * constructor's marker. The secondary color defaults to the primary and is derived from it
     * when the theme exists.
     */
    private void applyThemeColors(int textColor) {
        if(textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.primaryColor = textColor;
            }
        } else {
            this.primaryColor = textColor;
        }

        // The secondary color starts equal to the primary. When the toolbar theme exists, it is
        // replaced by ThemeUtils.getAccentColor computed from that theme and the primary color.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
        }

        // The same primary color tints the play, pause and stop icons and the title and
        // elapsed-time text. Views missing from the layout are skipped.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Validates the request, then delegates to SetRingtoneService with the item, its playlist
     * folder and the sound type; SetRingtoneReceiver is registered for that service's RINGTONE_SET
     * and ERROR broadcasts. The checks run in order: mounted external storage, a playlist, an item
     * at the index, a non-stream item, and, for a ringtone, telephony. Each failure shows a long
     * toast naming the problem.
     */
    private void setSoundFromItem(int index, int soundType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    // Example: a notification sound from a file passes on a tablet without
                    // telephony, because only ringtones need telephony. A live stream fails for
                    // every sound type.
                    if(!item.source.isLiveStream() && (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    } else if(!item.source.isLiveStream()) {
                        // Reached only for non-stream ringtones on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Marks the index as current before the service starts, so the playlist handed to the service
     * already points at it, then sends the play action with that index. The item comes from the
     * adapter. If there is no adapter, or the index cannot be resolved, nothing starts, although
     * the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateNowPlaying sets the title only while this view is null, so clearing it makes
            // the new now-playing text get fetched.
            this.trackTitleView = null;
            // bindPending stops onStart from issuing a second bind before the connection callback
            // arrives.
            if(!this.serviceBound) {
                this.bindPending = true;
                // Binds with the same play intent. The connection callback then runs
                // updateNowPlaying and the playlist reconciliation.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps a RingtoneManager sound type to its display name for error toasts. Value 3, like any
     * unrecognised type, throws IllegalArgumentException; the shown callers pass only the
     * ringtone, notification and alarm constants.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeResId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
        }

        return this.getString(soundTypeResId);
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the activity type and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * from this list's name, the current shuffle mode, repeat off and this class as owner goes
     * into the manager's static slot first. The EXPAND intent then carries the array ids, the JSON
     * file name and a request to save afterwards. The spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio209722_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio209722/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio209722_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio209722_track_files);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio209722_track_titles);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio209722_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio209722_track_types);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209722_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use with this activity
     * as all three listeners, and scrolls to the saved row. With both a playlist and a service
     * present, it then consumes the auto-play request: an explicit track index takes precedence
     * over the play-first-track request.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio209722));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean isPlayingThisPlaylist;
                if(this.autoPlayTrack >= 0) {
                    isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Reads as isStopped() || (isPaused() && !isPlayingThisPlaylist). A service paused
                    // on this same playlist is left paused instead of being restarted.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayPending) {
                        return;
                    }

                    isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(0);
                    }
                }

                // Cleared after both branches, so an explicit index also cancels the
                // play-first-track request.
                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Private preferences under a fixed name. They are separate from getPreferences(), which
     * holds this activity's scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the activity's playlist, then the service's mode, then SEQUENTIAL when
     * neither exists. PlaylistManagerReceiver reads this before swapping playlists, so a freshly
     * loaded playlist inherits the previous one's mode.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the row saved by saveScrollPosition in the activity's own preferences, or to
        // the top when nothing was saved.
        SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if(sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. It runs on pause and before a refresh, so
     * the rebuilt list comes back at the same row.
     */
    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private void stopTimeBlink() {
        // Making the view visible after stopping keeps the time from being left hidden if the
        // blink stopped mid-cycle. Nothing happens unless both the timer and the view exist.
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service's playlist is the same playlist as ours, whether or not it is
        // playing. Service broadcasts and the prev and next buttons take effect only in that case.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 (API 23), changing system settings needs no runtime grant, so access
        // is assumed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Zeros the seek bar, looking it up when needed, and resets the time text to 0:00.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone;
        if(manager == null) {
            hasPhone = true;
        } else {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists; otherwise it records the
        // request for onCreateOptionsMenu.
        boolean startWhenReady = false;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            startWhenReady = true;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view and drops any deferred start, so a later menu creation does
        // not restart the spinner.
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void startTimeBlink() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateNowPlaying() {
        // Runs only when the service is playing our playlist. The title is set only while the
        // cached title view is null, which is true the first time and again after onStop or
        // playTrack clears it. While playing, the position updater is scheduled one second ahead
        // so the time keeps refreshing.
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String posText;
                if(position != -1) {
                    posText = TimeFormatter.format(position);
                } else {
                    posText = "0:00";
                }

                this.setTimeText(posText);
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlaybackButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static slot rather than the intent, so the slot
     * is filled before the SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.SAVE", null, this, Radio209722_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209722_playlist.json");
        Radio209722_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored; any other index plays that row.
     */
    @Override
    public final void onTrackClick(int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row index as the item id;
     * onContextItemSelected reads them back in that form. The track-info entry and the item title
     * as header need a resolvable item. The ringtone entry also needs telephony, and each sound or
     * share entry needs its feature switch.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio209722_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettings. The result
     * code is not consulted; access is checked directly. When access is now held and a request is
     * pending, requestSetSound continues to the storage permission step. Without access, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    this.requestSetSound(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands our playlist to the service and plays its current index;
     * pause and stop just send the service's actions. Prev and next go to the service when it is
     * playing our playlist; otherwise they only move the playlist's own cursor and redraw the
     * list. Shuffle toggles between sequential and shuffle.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                if(this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist the current mode counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Decodes the group and row set in onCreateTrackContextMenu. Groups 1 to 3 set a ringtone,
     * notification or alarm sound, first going through write-settings access when it is not held.
     * Group 4 shares and 6 shows details. Group 11 downloads then plays, 12 only downloads and 13
     * cancels a download. Groups 14 and 15 play, and 16 and 17 pause or stop the service's current
     * row. Group 18 resets saved progress and 19 deletes the cached copy. Unknown groups and a -1
     * row go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            String body;
            switch(groupId) {
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetSound(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetSound(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetSound(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(index);
                            if(track != null) {
                                body = this.describeTrack(track);
                                // An empty result, or listening_to of an empty string for an item
                                // with no title or URI, is replaced by listening_to with the app
                                // name.
                                if(body.length() == 0 || body.equals(this.getString(R.string.listening_to, ""))) {
                                    body = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if(track != null) {
                            // Showing the progress dialog triggers onPrepareDialog for id 3, which
                            // starts the lookup for pendingTrackItem.
                            this.pendingTrackItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if(track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                            // Play intents for different rows differ only in their extras, which
                            // PendingIntent matching ignores. Each one therefore gets a fresh
                            // request code from RequestCodes.next so it stays distinct.
                            int reqCode = RequestCodes.next();
                            String itemTitle = track.title;
                            intent = new Intent("com.mivorio.dev641680.app742068.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                            if(this.playlist != null) {
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_MANAGER_PREFIX", Radio209722_PlaylistManager.getActionPrefix());
                            if(itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Radio209722_PlaylistManager.createLoadIntent(this, "Radio209722_playlist.json");
                            intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent, 0);
                            if(pendingIntent != null) {
                                // With the cache service bound, the download is queued directly
                                // along with the play intent. Otherwise an intent to
                                // AudioCacheService carries the URI, the autoplay flag and the
                                // same play intent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                getAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if(track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                            if(this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.download(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if(track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(index);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop take effect only on the row that is the current item of the
                    // playlist the service is playing; other rows are ignored.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean refreshList = false;
                        // Resetting the service's current row first stops playback. Whenever the
                        // cache service is bound, the row's saved progress is set to 0, and the
                        // list is redrawn to show the change.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getItemPath(index), 0);
                            }

                            refreshList = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getItemPath(index), 0);
                            refreshList = true;
                        }

                        if(refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if(track != null) {
                            if(this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the views first, then the playlist. The controls stub is inflated before the buttons
     * are looked up and given this activity as their listener, and saved state restores the
     * details fields, title and menu flags. The playlist then comes from one of three sources: a
     * load request to the playlist manager for an expandable list, a direct build from the
     * resource arrays, or a load already under way whose result arrives through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio209722_activity_title);
        // The controls stub must be inflated before the buttons below are looked up.
        // setInflatedId(View.NO_ID) keeps the ids defined in the controls layout.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if(inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeResId == -1) {
            this.themeResId = AppUtils.getThemeResId(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the info dialog was open or a lookup was in progress, and
        // it selects the zero max age below.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The LastBad7Html key holds lastBadUrl and must match the key written in
            // onSaveInstanceState.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // Only a fresh launch reads AutoPlayTrack, so recreating the activity after a rotation
            // does not play the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from a notification, or any recreation, leaves autoPlayPending false.
        // A plain fresh launch sets it, so track 0 starts once the service and the playlist are
        // ready.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the list is either handed to it or built here.
        // While it is loading, only the flags are set, and the loaded playlist arrives by
        // broadcast.
        if(!Radio209722_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio209722_track_types, R.array.Radio209722_track_files);
            if(this.playlistExpandable) {
                long maxAge;
                this.needRefreshAction = true;
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    // Passed as MAX_AGE_MILLISECS: 86,400,000 ms is one day.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                intent = new Intent("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.action.LOAD", null, this, Radio209722_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209722_playlist.json");
                intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio209722/radio_playlist_1";
                // addTracks reads files, titles, descriptions and types from four resource arrays.
                // The built playlist is shown at once, and refreshPlaylistView may start auto-play
                // if the service is already connected.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio209722_track_files, R.array.Radio209722_track_titles, R.array.Radio209722_track_descriptions, R.array.Radio209722_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // After recreation these flags come from the saved state, so they are computed
                // here only on a fresh launch.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio209722_track_types, R.array.Radio209722_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio209722_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // STREAM_MUSIC makes the hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // later passes a concrete color.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the activity creates each id once and calls onPrepareDialog every time it
     * is shown, until removeDialog discards it. Id 2 is the details dialog; both its OK button and
     * cancel clear showingTrackInfo. Id 3 is the indeterminate progress dialog shown during a
     * lookup; cancelling it aborts the lookup and discards the dialog, so the next show builds it
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio209722.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio209722.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Radio209722.this.trackInfoTask != null) {
                            Radio209722.this.trackInfoTask.cancel(true);
                            Radio209722.this.trackInfoTask = null;
                            Radio209722.this.pendingTrackItem = null;
                            Radio209722.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share action only when shareActionEnabled is set, and pins it to the toolbar with
     * an icon. The refresh item is kept and captured only when needRefreshAction is set. A spinner
     * requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running details lookup and drops the pending item and the service reference
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll row before expanding, so the
     * rebuilt list returns to it. The repeat items act only when a playlist exists. Share prefers
     * the service's now-playing text plus the URI of a remote item, then the playlist's current
     * item, then the app name. The shuffle items leave handled false, so the base class also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track string is a placeholder rather than a title, so it is never
                    // shared.
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0 || shareText.equals(this.getString(R.string.listening_to, ""))) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeResId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll row on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For id 2, artist, album, year, stream status and
     * description each show their heading, divider and text only when non-empty, and the title
     * falls back to track_has_no_title. For id 3, it starts the lookup matching the pending item:
     * stream status for a live stream, asset metadata for an asset, and file metadata otherwise.
     * The progress dialog stays up until the lookup's callback removes it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // If the dialog is prepared while showingTrackInfo is false or its view is
                // missing, the fields are left untouched.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        String titleText;
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText = this.trackInfoTitle;
                        } else {
                            titleText = this.getString(R.string.track_has_no_title);
                        }

                        titleView.setText(titleText);
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio209722.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;
            case 3:
                // Captured as final so the callbacks below use this item even if pendingTrackItem
                // changes.
                final AudioItem item = this.pendingTrackItem;
                if(item != null) {
                    if(item.source.isLiveStream()) {
                        // A stream whose URL last reported a bad status skips the network lookup
                        // and shows only its title and description.
                        if(this.isNewBadUrl(item.uri)) {
                            this.pendingTrackItem = item;
                            ShoutcastInfoTask.StatusListener statsListener = new ShoutcastInfoTask.StatusListener() {
                                @Override
                                public void onTrack(ListenerStats stats) {
                                    Radio209722.this.showTrackInfo(item, stats);
                                }

                                @Override
                                public void onStatus(String url, int responseCode) {
                                    // Status reports go to TrackInfoStatusListener, which records
                                    // the URL in lastBadUrl for response codes -3 and -1.
                                    new TrackInfoStatusListener(Radio209722.this, item).onStatus(url, responseCode);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(statsListener);
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }

                        this.showTrackInfo(item, ListenerStats.empty());
                        return;
                    }

                    this.pendingTrackItem = item;
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(PlaylistInfo info) {
                            Radio209722.this.removeDialog(3);
                            Radio209722.this.trackInfoTask = null;
                            Radio209722.this.pendingTrackItem = null;
                            // A non-empty metadata title takes precedence over the item title.
                            // Without metadata, album, artist and year stay null, which
                            // onPrepareDialog treats the same as empty.
                            Radio209722.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            Radio209722.this.trackInfoAlbum = info != null ? info.album : null;
                            Radio209722.this.trackInfoArtist = info != null ? info.artist : null;
                            Radio209722.this.trackInfoYear = info != null ? info.year : null;
                            Radio209722.this.trackInfoShoutcast = "";
                            Radio209722.this.trackInfoDescription = item.description;
                            Radio209722.this.trackInfoScrollY = 0;
                            Radio209722.this.showingTrackInfo = true;
                            Radio209722.this.showDialog(2);
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder radio and URI a.mp3 open radio/a.mp3. A null or
                            // empty folder opens the URI as is.
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio209722.this.removeDialog(3);
                                        Radio209722.this.showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileMetadataTask fileTask = new FileMetadataTask(infoListener);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to look up, so the progress dialog is
                // discarded from a posted runnable rather than during prepare.
                if(this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio209722.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that requestSetSound passed; only a granted first
     * result sets the sound. Afterwards the pending request is cleared for every code, including
     * codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted; only
                // PERMISSION_GRANTED proceeds.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only when the playlist is expandable.
        if(this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the reads in onCreate: every key written here is read back there. The details
     * dialog's scroll offset is taken from the live view only while the dialog is showing.
     * Otherwise the key is absent, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            // Written only when a lookup is pending; onCreate treats the key's presence as a
            // lookup in progress.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless it is already bound or a bind is in flight; BIND_AUTO_CREATE
     * creates the service if needed. Each of the three local receivers is registered only when
     * absent, so repeated starts never register twice. The final updateNowPlaying uses any service
     * reference still held from an earlier binding, before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if(!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            intent = new Intent("com.mivorio.dev641680.app742068.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app742068.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds when bound or still binding, and unregisters all three receivers.
     * The title view and seek bar are dropped so the next start looks them up again, and the
     * spinner and blink are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio209722_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
        // The service connection restarts the blinking on the next start.
        this.stopTimeBlink();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; any other value paints it. The text
     * color goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if(swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app742068.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles playlist manager results. On a load, whether to hand the new playlist to the service
     * is decided against the previous playlist: yes when the service holds none or the same one,
     * no when it holds another or is not connected. The loaded playlist then gets repeat off and
     * the previous shuffle mode, and is reconciled, shown and saved; it goes to the service if so
     * decided. A failed load falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNewPlaylist = true;
                if(Radio209722.this.audioService == null
                        || Radio209722.this.audioService.getPlaylist() != null && !Radio209722.this.audioService.getPlaylist().isSamePlaylist(Radio209722.this.playlist)) {
                    playNewPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio209722.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio209722_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio209722.this.playlist = loadedPlaylist;
                    Radio209722.this.playlist.repeatMode = repeatMode;
                    Radio209722.this.playlist.shuffleMode = shuffleMode;
                    Radio209722.this.syncWithServicePlaylist(Radio209722.this.playlist);
                    Radio209722.this.refreshPlaylistView();
                    Radio209722.this.savePlaylist();
                    if(playNewPlaylist) {
                        Radio209722.this.audioService.setPlaylist(Radio209722.this.playlist);
                        Radio209722.this.audioService.playerType = 3;
                    }

                    Radio209722.this.updateNowPlaying();
                    if(Radio209722.this.audioService != null && Radio209722.this.isPlayingCurrentPlaylist()
                            && Radio209722.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio209722.this.startTimeBlink();
                    }
                }
            } else if("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio209722.this.expandPlaylist();
            } else if("com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load minus the save, since the expand request already asked the
                // manager to save. The spinner stops even when no playlist came back.
                boolean playNewPlaylist = true;
                if(Radio209722.this.audioService == null
                        || Radio209722.this.audioService.getPlaylist() != null && !Radio209722.this.audioService.getPlaylist().isSamePlaylist(Radio209722.this.playlist)) {
                    playNewPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio209722.this.getPlaybackMode();
                Playlist expandedPlaylist = Radio209722_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio209722.this.playlist = expandedPlaylist;
                    Radio209722.this.playlist.repeatMode = repeatMode;
                    Radio209722.this.playlist.shuffleMode = shuffleMode;
                    Radio209722.this.syncWithServicePlaylist(Radio209722.this.playlist);
                    Radio209722.this.refreshPlaylistView();
                    if(playNewPlaylist) {
                        Radio209722.this.audioService.setPlaylist(Radio209722.this.playlist);
                        Radio209722.this.audioService.playerType = 3;
                    }
                }

                Radio209722.this.stopRefreshSpinner();
            } else if(!"com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev641680.app742068.Radio209722.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio209722.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service is playing our playlist. Other
     * broadcasts are dropped, so playback of a different list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio209722.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the time at zero.
                // Stopped clears progress, shows play and blanks a real title. Playing refreshes
                // the display and restarts the updater. Paused shows play and blinks the time. The
                // list is redrawn after any state change.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if(Radio209722.this.audioService != null) {
                            Radio209722.this.setTrackTitle(Radio209722.this.audioService.getNowPlayingText());
                        }

                        Radio209722.this.updatePlaybackButtons(true);
                        Radio209722.this.stopTimeBlink();
                        if(Radio209722.this.seekBar != null) {
                            Radio209722.this.seekBar.setProgress(0);
                        }

                        Radio209722.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio209722.this.resetProgress();
                        Radio209722.this.updatePlaybackButtons(false);
                        Radio209722.this.stopTimeBlink();
                        if(Radio209722.this.statusText != null && !Radio209722.this.statusText.equals(Radio209722.this.getString(R.string.no_track))) {
                            Radio209722.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio209722.this.updateNowPlaying();
                        Radio209722.this.updatePlaybackButtons(true);
                        Radio209722.this.stopTimeBlink();
                        break;
                    case Paused:
                        Radio209722.this.updatePlaybackButtons(false);
                        Radio209722.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio209722.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if(Radio209722.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    Radio209722.this.seekBar.setProgress(position);
                    Radio209722.this.setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    Radio209722.this.setTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and a real title is showing blanks the title instead.
                if(message != null && message.length() != 0) {
                    if(Radio209722.this.audioService != null && Radio209722.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio209722.this.statusText != null && !Radio209722.this.statusText.equals(Radio209722.this.getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = Radio209722.this.getString(R.string.no_track);
                }

                Radio209722.this.setTrackTitle(message);
            } else if(!"com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev641680.app742068.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio209722.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The owning activity. Its playlist and both services are read from the background thread,
         * so this field has to be set before execute.
         */
        Radio209722 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                // With the service known, each row is checked. A saved entry whose file is gone,
                // or whose cache use is off, is marked unsaved. A downloaded but unsaved entry
                // becomes saved if its file exists, otherwise NONE. Queued entries download when
                // auto-download is on. A PLAYING or STREAMING mark on any row other than the
                // service's current one becomes STOPPED.
                boolean useCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    // When the service plays a different playlist, playingItem is
                    // AudioItem.empty(). itemIsCurrent is only ever used together with
                    // isPlayingThisPlaylist.
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(playingItem);
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    if(!(useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !itemIsCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row then mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the row's
                            // state as the earlier checks set it.
                            if(isPlayingThisPlaylist && itemIsCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded checks run; play-state
                    // marks are left as they are.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    if(useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the run was not cancelled and changed something;
            // onCancelled does nothing.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Closes the progress dialog, clears the lookup state, and opens the details dialog with only
     * the item's title and description.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
    	final Radio209722	radio;
    	final AudioItem	item;
    	
    	ShowTrackInfoRunnable(Radio209722 aRadio, AudioItem anItem) {
    		radio = aRadio;
    		this.item = anItem;
    	}
    	
    	@Override
    	public void run() {
        	radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.pendingTrackItem = null;
    		radio.trackInfoTitle = this.item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = this.item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    		radio.showDialog(2);
    	}
    }

    /**
     * Unlike the inline callback in onPrepareDialog, this always keeps the item's own title. When
     * no metadata came back, it blanks album, artist and year to empty strings rather than null.
     */
    static final class TrackInfoCallbackHandler implements TrackInfoCallback {
    	final Radio209722	radio;
    	final AudioItem	item;
    	
    	TrackInfoCallbackHandler(Radio209722 aRadio, AudioItem item) {
    		radio = aRadio;
    		this.item = item;
    	}
    	
    	@Override
    	public void onTrackInfoLoaded(PlaylistInfo trackInfo) {
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.trackInfoTitle = this.item.title;
    		if (trackInfo != null) {
    			radio.trackInfoArtist = trackInfo.artist;
    			radio.trackInfoAlbum = trackInfo.album;
    			radio.trackInfoYear = trackInfo.year;
    		} else {
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = this.item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    	    radio.pendingTrackItem = null;
    		radio.showDialog(2);
    	}
    }

    /**
     * Closes the progress dialog and reports the failure in a long toast. The lookup fields are
     * left as they are.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Radio209722	radio;
    	
    	TrackInfoErrorRunnable(Radio209722 aRadio) {
    		radio = aRadio;
    	}
    	
    	@Override
    	public void run() {
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Stream status listener: stats open the details dialog. Response codes -3 and -1 record the
     * URL in lastBadUrl, so isNewBadUrl returns false for it and the next details request for that
     * stream skips the lookup.
     */
    static final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener {
    	final Radio209722 radio;
    	final AudioItem item;
    	
    	TrackInfoStatusListener(Radio209722 aRadio, AudioItem anItem) {
    		radio = aRadio;
    		item = anItem;
    	}
    	
    	@Override
    	public void onTrack(ListenerStats stats) { 
    		radio.showTrackInfo(item, stats);
    	}
    	
    	@Override
    	public void onStatus(String url, int responseCode) { 
    		if (responseCode == -3 || responseCode == -1) {
    			radio.lastBadUrl = url;
    		}
    	}
    }
}
