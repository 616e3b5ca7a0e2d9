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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity passes itself three times to TrackListAdapter in refreshPlaylistView, as the
 * Context, the row click listener and the row context-menu listener, so row taps arrive in
 * onTrackClick and long presses in onCreateTrackContextMenu.
 */
public class Radio209724 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener {
    /**
     * Background pass that reconciles every playlist entry known to audioCacheService with the
     * files on disk and with the service's playback state, returning a Boolean that says whether
     * anything changed. owner has to be assigned before execute, because doInBackground reads its
     * fields first thing and reads them from the worker thread; onPostExecute then redraws the
     * list on the main thread only when the pass changed something.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio209724 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false, so onPostExecute does not redraw.
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // Both settings are read once per pass, so a change made while the loop runs is
                // picked up only on the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    // playingThis asks whether the service holds this same list; when it does not,
                    // current is AudioItem.empty(), and only the saved/downloaded bookkeeping and
                    // the stop rule below affect this list's entries.
                    boolean playingThis = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem current = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // The loop also checks isCancelled on every step, so the cancel(true) in
                    // onStop ends a long pass early with whatever changed flag it reached.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (this.owner.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(path);
                                // A saved entry stays saved only while caching is enabled and its
                                // file still exists under audioCacheService.getFilePath; otherwise
                                // it is unmarked and the pass reports a change.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setSaved(path, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the cacheItem fetched at the top of this
                                // iteration, before the setSaved and setStatus calls above ran for
                                // the same path.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only when its track is downloadable and its source is not a live
                                // stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        this.owner.audioCacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    this.owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track always has its state rewritten, whether
                            // or not the cache already knew the path, because this block sits
                            // outside the containsItem check.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    newState = this.owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // old state, and continue skips the change flag for it.
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the saved/downloaded reconciliation runs;
                    // no entry is moved to STOPPED, PLAYING, STREAMING or PAUSED.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (this.owner.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.saved) {
                                    // A saved entry whose file is present needs no update, so
                                    // continue leaves changed as it was.
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setSaved(path, false);
                                } else {
                                    // Entries that are neither saved nor DOWNLOADED are left alone
                                    // in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setSaved(path, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed is autoboxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A pass cancelled in onStop never touches the views, even if it reported changes
            // before the cancel.
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles the playback broadcasts that onStart registers: state changes, position ticks,
     * now-playing text, track changes and errors. Every broadcast is ignored unless the bound
     * service holds this activity's playlist, which also makes the receiver do nothing while
     * audioService is null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 0);
                // The STATE extra has to hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track prepares, the title is taken from the service, the pause
                    // button is shown, blinking stops and the progress restarts at 0 and "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title line is cleared, unless it currently shows the no_track
                    // text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi re-reads the position and, while the service plays,
                    // schedules progressUpdater to tick every second.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The play button returns and the elapsed-time label starts blinking until a
                    // Preparing, Stopped or Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws all rows so their per-track state matches the
                // service; recyclerView is set in onCreate and is read here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0)));
            } else if ("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app742068.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the playlist field, a
     * failed load starts an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updatePlayingPlaylist says whether the new list may be pushed to the service: only
            // when the service is bound and holds no list, or a list with the same id. So
            // updatePlayingPlaylist being true also means audioService is not null.
            boolean updatePlayingPlaylist = true;
            // After a LOAD the list replaces the current one, is written back through savePlaylist
            // and is handed to the service when the rule above allows it; afterwards the play
            // controls and paused blinking are brought up to date.
            if ("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode runs before the playlist field is replaced, so the new list
                // takes its shuffle mode from the previous list, from the service, or falls back
                // to SEQUENTIAL; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the list over through a static getter; when it returns null
                // the broadcast changes nothing but the play controls stay as they were.
                Playlist loadedPlaylist = Radio209724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistRef may already pass the list to the service, carrying over the
                    // current index; the guarded setPlaylist below repeats the hand-over only when
                    // the service holds no list or the same one.
                    setPlaylistRef(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updatePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list is taken over like a loaded one but without savePlaylist, since
                // expandPlaylist asks the manager to save after expanding.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio209724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistRef(playlist);
                    refreshPlaylistView();
                    if (updatePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not the manager returned a list.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; a
                    // null extra is skipped above.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app742068.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Static and so shared by every instance of this screen; isParentReachable asks it whether the
     * parent can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker navigation = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText", restored in onCreate, and
     * compared against the no_track string when deciding whether to clear the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected resets
     * serviceBound but keeps this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and re-applied by a
     * posted scrollTo when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of dialog 2; they are saved in instance state so a
     * recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details dialog 3 is looking up; it is saved as "GettingTrackInfo" and cleared by
     * every path that finishes or cancels the lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackInfoStatusListener from a lookup callback and read on the main thread; a
     * live stream whose path equals this value skips the network lookup in onPrepareDialog.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; it decides
     * between LOAD and building the list in place, whether onStop saves, and whether onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; consumed, and reset, by
     * refreshPlaylistView or onServiceConnected.
     */
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A start request for the refresh animation that arrived before the options menu existed;
     * onCreateOptionsMenu replays it and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; it is set only when the list is expandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and it
     * decides whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; it may be the very object held by AudioService after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private AudioCacheInterface pendingInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until resolved from AppUtils in onCreate.
     */
    int themeResId = -1;
    /**
     * Ringtone request kept across the permission dialogs: type 1, 2 or 3 as chosen in the context
     * menu and the track position, both -1 when no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor whenever it can resolve a toolbar theme or is given a text
     * color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound follows the live connection while bindRequested marks a bind already in flight;
     * onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created by the thread that builds the activity; lookup callbacks post their dialog changes
     * through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; read only when
     * there is no saved state, so recreation does not start playback again.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder, then reconciles this activity's list with the service's
     * before any autoplay request is honoured.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; if
            // that reference holds nothing, audioService stays null and the later steps are
            // skipped.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already has a non-empty list equal to ours, this activity adopts
            // the service's object so both share one current index and the adapter shows the live
            // state; a different list in the service is left in place. An empty or missing service
            // list is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent takes priority over start-of-list autoplay.
                // Both flags are cleared so autoplay fires once per launch. refreshPlaylistView
                // consumes the same flags, so whichever path first has both a playlist and a
                // service starts playback, and, as there, only when the service is stopped or
                // paused on another list.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Keeps audioCacheService, which CacheSyncTask and the download, cancel and delete menu
     * actions use when it is set; otherwise those actions fall back to service intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectCache runs before mergeCache, so the merge is made while "audio_cache.dat" is
            // the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio209724_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingInfoLoader is dropped along with the flag, while the audioCacheService
            // reference is kept.
            pendingInfoLoader = null;
        }
    };

    // Toggles the elapsed time label to make it blink while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // INVISIBLE keeps the label's space, so neighbouring controls do not shift while it
                // blinks.
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each tick, so starting from false the first tick hides the
                // label and the next shows it.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label and reposts itself one second
     * later while the service is playing; once the service stops playing the chain ends until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 shows "0:00"; the seek bar still receives -1, which
                    // ProgressBar clamps into its 0 to max range.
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
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: each action's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back. Only positions valid in
     * the playlist get any entry, the info entry needs a non-null track, and ringtone needs both
     * the ringtoneAllowed flag and telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio209724_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission passes to startActivityForResult.
        // The result code is not looked at: canWriteSettings decides, and a granted permission
        // continues the pending request with the storage-permission step, while a refusal drops
        // it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes this list into the service and starts it at the list's current index, or
            // at 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches context menu picks by group id, with the row position as item id. Group 6 opens
     * the info lookup, groups 1 to 3 set ringtone, notification or alarm sounds, group 4 shares,
     * and groups 11 to 19 drive downloads, playback and the cache; any other group, or an item id
     * of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                    // start the lookup; a null track opens no dialog but the pick still counts as
                    // handled.
                    this.pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem selectedItem;
        Intent intent;
        switch (groupId) {
            // Each sound type first needs its allow flag, then the permission to write system
            // settings; without it the settings dialog flow stores the request and resumes it from
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String shareText = buildNowPlayingText(track);
                            // When the built text carries no track details, for example the
                            // listening_to string formatted with an empty argument, the app name
                            // is shared instead.
                            if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Group 11 downloads a non-live, downloadable track and hands the cache a
                    // PendingIntent that plays that row once the download is done; the play intent
                    // carries the row, player type, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the saved playlist.
                    case 11:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(); since extras are not part of Intent
                                // equality, reusing a code for the same action and component would
                                // return an earlier PendingIntent with its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_MANAGER_PREFIX", Radio209724_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio209724_PlaylistManager.createLoadIntent(this, "Radio209724_playlist.json");
                                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playWhenDownloaded = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playWhenDownloaded != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise AudioCacheService is started with a
                                    // DOWNLOAD intent carrying the same uri, autoplay flag and
                                    // PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(selectedItem.uri, false, true, playWhenDownloaded);
                                    } else {
                                        intent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT", playWhenDownloaded);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Group 12 downloads without autoplay, again only for downloadable, non-live
                    // tracks, through the bound cache service or a DOWNLOAD intent.
                    case 12:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri);
                                    break;
                                }
                                intent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the pick does nothing
                    // but is still reported handled.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                this.audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both start the chosen row.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this same list; for any other row nothing is sent.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Group 18 resets the stored progress of a row to 0, stopping playback first
                    // when that row is the service's current track; rows are redrawn only when
                    // something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.updateProgress(this.playlist.getItemPath(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getItemPath(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file through the bound cache service or, without
                    // it, through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCache(selectedItem.uri);
                                    break;
                                }
                                intent = new Intent("com.mivorio.dev641680.app742068.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }
        return true;
    }

    /**
     * Builds the screen in this order: controls, list view, theme id, restored state, autoplay
     * flags, the playlist itself, volume stream, ad and theme colors. The playlist comes from one
     * of three routes: a load already running in the manager, a new LOAD request for expandable
     * lists, or a list built in place from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio209724_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout goes into the music_controls stub; a stub that inflates nothing
            // is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not yet cached; later helpers look them up lazily
        // the same way.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeResId == -1) {
            this.themeResId = AppUtils.getThemeResId(this);
        }
        boolean gettingTrackInfo;
        // Restores the dialog, status and refresh state saved by onSaveInstanceState;
        // gettingTrackInfo becomes true when a lookup was in progress, which shortens the playlist
        // cache age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Autoplay values are taken from the intent only on a fresh start; a recreated
            // activity keeps autoPlayTrack at -1 and autoPlayOnStart false.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, perhaps for an earlier instance, no second LOAD is
        // sent, and the result arrives through PlaylistManagerReceiver once onStart registers it.
        if (Radio209724_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio209724_track_types, R.array.Radio209724_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio209724_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio209724_track_types, R.array.Radio209724_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // maxAge is 86400000 ms, 24 hours, on a normal start, and 0 while a track info
                // dialog is showing or loading, which is passed to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.action.LOAD", null, this, Radio209724_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209724_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built from the four resource arrays and shown at once,
                // with the stored shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio209724/radio_playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio209724_track_files,
                        R.array.Radio209724_track_titles,
                        R.array.Radio209724_track_descriptions,
                        R.array.Radio209724_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows the gathered track details and keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
     * details are looked up.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup, forgets the
                        // item and removes the dialog so it is built afresh next time; with no
                        // task running the dialog is just dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays only when showShareAction is set, and the refresh item only when
     * needRefresh is; a refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so its callback does not post dialog changes for a
        // destroyed activity; unbinding and unregistering already happened in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items it handles itself; the shuffle items and unknown ids fall through
     * to the superclass even after shuffle was changed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first so the expanded list can be scrolled back by
            // refreshPlaylistView.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is left to the superclass.
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            // The shared text uses the service's now-playing text when the service has a track,
            // with a remote track's uri appended after a space; otherwise it describes the local
            // current item, and the app name is used when no detail remains.
            case R.id.share:
                handled = true;
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0 || text.equals(getString(R.string.listening_to, ""))) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current index are stored each time the screen
        // leaves the foreground.
        saveListPosition();
        this.configRetained = false;
    }

    /**
     * For dialog 2 each detail section is shown or hidden from its field, and for dialog 3 the
     * detail lookup for pendingItem is started; every lookup path ends by removing dialog 3 and
     * showing dialog 2 through uiHandler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View heading;
        View line;
        TextView text;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when its value is
                // null or empty, and shown with the value otherwise; absent views are skipped.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling earlier would be clamped to an unmeasured view.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // The item is copied to a final local so the callbacks below keep it after pendingItem
            // is cleared.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A live path equal to lastBadUrl skips the lookup and shows the item's own
                    // title and description at once.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // Live streams are queried with ShoutcastInfoTask; its status reports are
                        // handed to TrackInfoStatusListener, which records failing URLs in
                        // lastBadUrl.
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.StatusListener() {
                            @Override
                            public void onTrack(ListenerStats stats) {
                                showTrackInfo(audioItem, stats);
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                new TrackInfoStatusListener(Radio209724.this, audioItem).onStatus(url, code);
                            }
                        });
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Shared by the asset and file lookups: missing info becomes empty strings, the
                // task and pending item are cleared, and the dialog switch is posted to uiHandler.
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(PlaylistInfo info) {
                        final String artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors. Example: with folder "radio" and uri
                // "one.mp3" the asset path is "radio/one.mp3"; with a null or empty folder it is
                // "one.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor; the catch then shows the dialog with just title and
                        // description.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is handed to FileMetadataTask by its uri.
                FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoCallback);
                this.trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, for example after a cancelled lookup, the progress dialog is
            // removed instead of starting a lookup.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission; on a grant
     * they map to setRingtoneFromTrack types 1, 2 and 4. The pending request is cleared afterwards
     * for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh runs only for expandable lists.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is pending, so onCreate treats its presence
        // as an unfinished lookup.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live scroll view only while dialog 2 is showing;
        // otherwise the last known value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds the service; bindRequested prevents a second bind while the first
        // connection is still pending.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app742068.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, 1);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so a start after a stop registers it exactly once again.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date with the service reference kept from an earlier start,
        // before the new connection is made.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when expandable, and only while
        // Radio209724_PlaylistManager.isSaving reports false.
        if (this.playlistExpandable && !Radio209724_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling here also stops a pass that has not yet reached onPostExecute, which then
        // skips the redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even when only a bind request is in flight, and resets both flags so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next use looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
        // The service connection restarts the blinking on the next start.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch gave no toolbar color. The text color is applied regardless.
        if (toolbarColor != -1) {
            // The controls bar takes the swatch color as its background.
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" text for a track. Example: title "Song", artist "A", album "B" and
     * no year give "Song (A, B)"; a remote item adds a space and its uri; with no title the uri
     * alone is used, and with neither the format argument is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                StringBuilder sb;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                String album = audioItem.album;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                String year = audioItem.year;
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The parentheses are added only when at least one of artist, album or year is
                // present; fields are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    sb = new StringBuilder(String.valueOf(title));
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = new StringBuilder(String.valueOf(title)).append(" ").toString();
                    }
                    text = new StringBuilder(String.valueOf(title)).append(audioItem.uri).toString();
                } else {
                    text = title;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request, then needs WRITE_EXTERNAL_STORAGE: without it, a rationale dialog or
     * a direct permission request follows, using the ringtone type as request code so
     * onRequestPermissionsResult can finish the job. With the permission, context type 3 becomes
     * setRingtoneFromTrack type 4, and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires the same listener to both buttons, so which
                        // tells OK (-1) from Cancel (-2); anything other than OK drops the pending
                        // request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio209724.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            case -2:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtoneFromTrack(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, 2);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * The task and pending item are cleared at once, while the dialog switch is posted so it runs
     * on uiHandler's thread even when called from a lookup callback.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyShoutcastInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private void applyShoutcastInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // Compares against ListenerStats.empty() by reference.
        if (stats != null && stats != ListenerStats.empty()) {
            String property = System.getProperty("line.separator");
            // Example: a stats name "X" makes the title the item title, two line separators, then
            // "X"; with an empty name the title is unchanged.
            this.trackInfoTitle = stats.getName().length() > 0 ? item.title + property + property + stats.getName() : item.title;
            // The stats text has five lines: online or offline by status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    stats.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    stats.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The mode is applied to this list and to the service's list, which may be the same object,
     * and committed synchronously under "PLAYLIST_MODE"; a null or empty message shows no toast,
     * which the options menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than through its playlist field,
     * and the mode is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons report to positiveListener, and a back-press or outside touch goes to
     * onCancelListener instead.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this list; otherwise
     * play is shown. The buttons are looked up when not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int showPause;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause != 0 ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service or an empty file name; otherwise the file is checked at the path
     * the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: with lastBadUrl equal to a stream's uri this returns false and the lookup is
     * skipped; a null path also returns false.
     */
    private boolean isDifferentFromLastBad(String path) {
        if (path == null || path.equals(this.lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the request, then asks to open the system write-settings page for this package; the
     * page returns through onActivityResult with request code 50, and declining or cancelling
     * clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = trackIndex;
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app742068"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), settingsListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the current track when the service already plays the same list
    private void setPlaylistRef(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare runs before current.matches compares the service's list with
                // this one.
                Playlist.prepare();
                // If the service list matches this activity's list, the index is left as is.
                // Otherwise the new list is handed over only when it is the same playlist as the
                // service's; any other list in the service is kept and the method returns.
                if (!current.matches((Object) this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when its item is the track the
                    // service reports; otherwise the track is found in the new list by item, then
                    // by uri. Example: a current track at index 4 that moved to index 2 after
                    // expanding sets index 2, and a track found in neither way leaves the new
                    // list's own index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With -1 the color comes from the primary color of the toolbar theme, left unchanged when no
     * toolbar theme resolves; the accent is derived from the same theme with themeColor passed in.
     * The play, pause and stop icons are tinted and both control texts recolored.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.themeColor = textColor;
            }
        } else {
            this.themeColor = textColor;
        }
        this.accentColor = this.themeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid track, a non-live source, and
     * telephony when the type is 1. Any failure shows a toast; otherwise SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The local cursor moves even when no service is bound, but playback starts only when the
     * adapter has an item there and the service exists.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem track = trackListAdapter != null ? trackListAdapter.getItem(position) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi take the title from the
            // service again, since it sets the title only while that field is null.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                this.bindRequested = true;
                // The play intent doubles as the bind intent when the connection is not up yet.
                bindService(playIntent, this.serviceConnection, 1);
            }
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts the setRingtoneFromTrack types 1, 2 and 4; any other value, including the context
     * menu type 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getEventName() {
        // Yields "radio_event".
        return new StringBuilder(String.valueOf("Radio".toLowerCase())).append("_event").toString();
    }

    private void expandPlaylist() {
        // The template list is handed to the manager through setCurrentPlaylist before the service
        // starts, so it is in place when the expand request is handled. The manager saves after
        // expanding and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio209724_PlaylistManager.class);
        // The built list has only its name and modes; the manager fills in tracks from the four
        // resource arrays passed as resource ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio209724/radio_playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio209724_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID", R.array.Radio209724_track_files);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio209724_track_titles);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio209724_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio209724_track_types);
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209724_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position and, when a service is bound, consumes the autoplay request. Without a
     * service the flags are left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio209724));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // A launch track index is played only when the service is stopped or paused on
                // another list, and is cleared either way.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending autoplay request nothing more happens, and the flag is
                    // already false.
                    if (!this.autoPlayOnStart) {
                        return;
                    }
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 opens the file private to the app.
        return getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The list's own mode wins, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences(0) opens preferences private to this activity; position 0 is used when
        // nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, and 0 when no row is fully visible.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The playlist's player state and current index are saved next to the
                        // scroll position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view has been looked up, and the label is then left
        // visible.
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant exists, so the check passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony; a phone type of 0 counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // The animation runs only through the menu item; the pending flag is cleared once it
            // is applied.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            // No menu item yet: start once the options menu is created
            this.refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
            // does not start the animation.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Acts only when the service plays this list. With a track loaded it shows the position, or
     * "0:00" for -1, and starts the one-second progress chain while playing; the buttons then
     * follow the service's playing state.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app742068.Radio209724.PlaylistManager.action.SAVE", null, this, Radio209724_PlaylistManager.class);
        // The same file name that onCreate passes to the LOAD request.
        intent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209724_playlist.json");
        // The list is handed over through setCurrentPlaylist before the SAVE request starts.
        Radio209724_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Switches from the progress dialog to the details dialog showing only the item's title and
     * description, clearing the lookup and the empty detail fields first.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Radio209724 outer;

        final AudioItem item;

        ShowTrackInfoRunnable(final Radio209724 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Bridges ShoutcastInfoTask callbacks to the activity: track stats go to showTrackInfo, and
     * status codes -3 and -1 record the URL in lastBadUrl so the next info request for that stream
     * skips the lookup.
     */
    static final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener {

        final Radio209724 outer;

        final AudioItem item;

        TrackInfoStatusListener(final Radio209724 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onStatus(final String url, final int code) {
            if ((code == -3) || (code == -1)) {
                outer.lastBadUrl = url;
            }
        }

        @Override
        public final void onTrack(final ListenerStats stats) {
            outer.showTrackInfo(item, stats);
        }
    }
}
