/*
 * Runs a radio station list screen: a Playlist shown through TrackListAdapter in a RecyclerView, a
 * bound AudioService driven by action intents, and local broadcasts that bring the service's state
 * back to the controls. The playlist is either built straight from resource arrays or obtained
 * through Radio209721_PlaylistManager, whose static current playlist carries data to and from its
 * LOAD, EXPAND and SAVE actions. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so service callbacks and broadcasts are handled only in between.
 * Track info goes through managed dialogs: pendingTrackInfoItem, then a background task, then the
 * trackInfo fields.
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

/**
 * One instance serves as the click listener for the control buttons and as TrackListAdapter's row
 * click and context menu listener, which is why refreshPlaylistView passes this three times to the
 * adapter.
 */
public class Radio209721
    extends MivorioActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener
{
    /**
     * Ids for the managed dialog API: showDialog builds a dialog once through onCreateDialog and
     * runs onPrepareDialog on each showing, while removeDialog discards it so the next showDialog
     * builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write settings screen, checked in onActivityResult; it is kept
     * apart from the codes 1 to 3 that name the sound types in permission requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks in onStart stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; while it is null most
     * methods skip their playback work.
     */
    private AudioService audioService;
    /**
     * onStart binds only when both flags are false, and onStop unbinds when either is true, so a
     * bind that has not yet connected is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and both share fallbacks pass it
     * to AppUtils.getAppName.
     */
    int themeResId = -1;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and the stop handling compares it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index to start once the playlist and service both exist, read from the AutoPlayTrack
     * extra only on a fresh creation; -1 means none, and it returns to -1 as soon as a start
     * decision is made.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh creation that did not come from a notification; it asks once for track 0 to
     * start and is cleared after refreshPlaylistView or onServiceConnected makes the decision.
     */
    private boolean autoPlayOnLoad;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean retainingInstance;
    /**
     * One Toast is reused by showToast, so quick toggles replace the shown text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls; secondaryColor is set
     * there from primaryColor or from the toolbar theme's accent.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Each of these gates both adding its entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected; the ringtone entry also needs a phone-capable device.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists
     * and carried through the instance state.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds what Playlist.isExpandable reports for the track arrays; it chooses between manager
     * loading and direct building in onCreate, and gates saving in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Reads the shuffle mode from the activity's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists; the shuffle toggle, new playlists and loaded
     * playlists all take their mode from here, so the chosen mode survives a playlist replacement.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as listIndex in the activity-private preferences, defaulting to row
     * 0; refreshPlaylistView calls it after every adapter change so a reload does not jump back to
     * the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row plus, when a playlist exists, its player state name and
     * current index; onPause and the refresh action call it, and restoreListScroll reads listIndex
     * back.
     */
    private void saveListScroll() {

        if (this.layoutManager == null) return;

        // NO_POSITION (-1) comes back when no row is fully visible, for example when one tall row
        // fills the screen; it is stored as 0 so scrollToPosition never receives a negative index.
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", index);
        if (this.playlist != null) {
            // Stored as the enum's name, so renaming a PlaybackState constant makes older saved
            // values unreadable.
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    /**
     * Negative indexes from the adapter are ignored; any other row is started through playTrack,
     * which also updates the service and the binding.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Returns radio_event, built from the lowercased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Uses isSamePlaylist rather than identity, so a reloaded copy of the same playlist still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Callers such as the previous and next handlers rely on a true result to use audioService
        // without another null check.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Checks run in order and each failure shows a toast and stops: storage mounted, playlist
     * present, index valid with an item, item not a live stream, and phone capability for
     * ringtones only. Success starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; its outcome arrives later as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {

        if (! isExternalStorageMounted()) {
            Toast.makeText(Radio209721.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(itemIndex)) {
            audioItem = this.playlist.getItem(itemIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Live stream items are refused for every sound type.
        if (audioItem.source.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without a phone radio.
        if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio209721.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Stores the request first, because the dialog listeners and onRequestPermissionsResult read
     * pendingRequestCode and pendingItemIndex rather than the arguments. Codes 1, 2 and 3 stand
     * for ringtone, notification and alarm throughout the permission flow. Without storage
     * permission it shows the rationale dialog or requests directly; with it, the sound is set at
     * once and the pending pair cleared.
     */
    private void requestSoundSetting(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // see if we need to ask for permission
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // No permission yet - see if we need to explain
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // need explanation to the user before asking for permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses the stored code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Radio209721.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button, drop the pending request
                                        // so a later result cannot apply it.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // no more explanation needed - just do the request
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // We have permission - set the sound
            switch (requestCode) {
                // Example: a context menu choice in group 2 arrives here as code 2 and becomes
                // TYPE_NOTIFICATION for the stored row.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so onActivityResult does not repeat the request for the same row.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Track info dialog content, filled by loadTrackInfo or the TrackInfoCallback and read in
     * onPrepareDialog; they are saved in onSaveInstanceState and restored in onCreate so the
     * dialog shows the same text after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it, and onCreate uses it
     * to choose a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown, parcelled in the
     * instance state, and cleared when a result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the info dialog, created in onCreateDialog, searched for its text views in
     * onPrepareDialog and for its scroll position in onSaveInstanceState.
     */
    View trackInfoView;
    private static boolean isFirstLaunch = true;

    /**
     * Builds a title line: the title, then the non-empty artist, album and year in parentheses,
     * comma separated, then the URI for remote items; without a title it uses the URI alone.
     * Example: title Jazz, no artist, album Live, year 1999 gives Jazz (Live, 1999). An item with
     * neither title nor URI yields the listening_to text with an empty argument, which the share
     * code compares against before falling back to the app name.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of the three parts is present, and
                // the first present part has no leading comma.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items show their address after the title, separated by one space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Every path, including a null item, goes through the listening_to format string.
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler, which
     * belongs to the main thread, so the work runs there whichever thread calls this. The posted
     * step closes the progress dialog, writes the trackInfo fields from the stats or from the item
     * alone, and shows the info dialog, whose onPrepareDialog reads those fields.
     */
    private void loadTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Stats other than null and the ListenerStats.empty() object add the station
                    // name to the title and a block of listener figures; otherwise only the item
                    // title is used and the stats text is emptied so onPrepareDialog hides that
                    // section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        // add source + server stats
                        String lineSeparator = System.getProperty("line.separator");
                        String title = "";
                        // Example: item title Show A and station name Station B give Show A, a
                        // blank line, then Station B.
                        if (stats.getName().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + stats.getName();
                        }
                        else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // Any nonzero status reads as online and 0 as offline.
                        String info = Radio209721.this.getString(stats.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        info += lineSeparator;
                        info += Radio209721.this.getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        info += lineSeparator;
                        info += Radio209721.this.getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        info += lineSeparator;
                        info += Radio209721.this.getString(R.string.metadata_max_listeners, stats.maxListeners);
                        info += lineSeparator;
                        info += Radio209721.this.getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = info;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio209721.this.showDialog(DIALOG_TRACK_INFO);
                    Radio209721.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds an OK and Cancel dialog whose buttons both report to okListener, which tells them
     * apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    int displayRotation = -1;

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or hands the
     * new playlist to the existing adapter, then restores the saved scroll. With both a playlist
     * and a service it settles any pending auto-play: an explicit index wins over autoPlayOnLoad,
     * which starts track 0. When either is missing the flags are left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio209721));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListScroll();

        if (this.playlist != null && audioService != null) {

            if (this.autoPlayTrackIndex >= 0) {
                boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused while holding a
                // different playlist. Example: paused on this same playlist gives false, and the
                // user's paused track is not replaced.
                if (audioService.isStopped() ||
                        audioService.isPaused() && ! isPlayingThisPlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else if (this.autoPlayOnLoad) {
                boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play request there is nothing to clear.
                return;
            }
            // Reached after either branch, so an explicit index also cancels the track 0 request,
            // whether or not anything started.
            this.autoPlayOnLoad = false;
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that index and the service
     * exists, gives the service this playlist and starts it with the play action and TRACK_INDEX.
     * recyclerView must already be set by onCreate. Without a service only the cursor moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes the next updatePlaybackUi look it up again
                // and write the service's now playing text, since it sets the title only when this
                // field is null.
                trackTitleView = null;
                // If not bound yet, binding brings onServiceConnected, which refreshes the
                // controls; otherwise they are refreshed here.
                if (! serviceBound) {
                    this.bindingInProgress = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private one that holds scroll state; it
     * keeps PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev641680.app742068.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores it and shows the optional toast; the options menu passes null to
     * skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a ShuffleMode constant leaves older saved
                // values unreadable.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode through the service's setter and directly on the activity's playlist, then
     * stores it; unlike setShuffleMode it does not reach into the service's playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Connection for the audio service, passed to bindService by onStart and playTrack and to
     * unbindService by onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is cast to ServiceBinder and the service read from serviceRef; the later
            // checks handle a null service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist restarts the blinking time display that
            // onStop turned off.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist; a service holding the same playlist has
                // its object adopted so both sides share one current index and state; a service
                // holding another playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service is not playing anything - add our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Service playlist has content - replace ours if they are same
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Swapping in the service's object keeps the list's highlighted row in
                        // step with what the service plays.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play waits here until both the playlist and the service exist. As in
                // refreshPlaylistView, it starts the track only when the service is stopped, or
                // paused on a different playlist.
                boolean mayPlay = audioService.isStopped() ||
                        audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit index takes priority, and both requests are cleared after the
                // decision so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; onStop resets both binding flags, so the next onStart binds
            // again.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on each connect it selects audio_cache.dat and then merges
     * Radio209721_cache.dat, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio209721_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // A disconnect also drops any pending cache load.
            pendingLoad = null;
        }
    };

    /**
     * Flipped by each blink tick; the next tick applies it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Each tick toggles the time view. Example: with the flag false, the first tick hides the time
     * and sets the flag, and the second shows it again. startBlinking and stopBlinking drive this
     * timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so it posts to that thread's
     * looper; loadTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service position, then reposts itself 1000 ms
     * later while the service is playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (Radio209721.this.audioService != null) {
                if (seekBar != null) {

                    int seekPosition = Radio209721.this.audioService.getPosition();
                    // A position of -1 shows 0:00 in place of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        Radio209721.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        Radio209721.this.setCurrentTimeText("0:00");
                    }

                    if (Radio209721.this.audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }

                }
                else {

                    int seekPosition = Radio209721.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio209721.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        Radio209721.this.setCurrentTimeText("0:00");
                    }

                    if (Radio209721.this.audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }

                }
            }
        }
    };

    /**
     * Looks the time view up on first use and caches it; does nothing when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the instance state even
     * when the title view is missing.
     */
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
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value; setAsSound passes only those three.
     */
    private String getSoundTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(stringResId);
    }

    /**
     * Does nothing unless the service is playing this playlist. With a track it writes the title
     * when the title view is not cached, shows the position and starts progressRunnable when
     * playing; without a track it shows 0:00. The play and pause buttons are updated in both
     * cases.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Update ui to match playing state
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    this.setCurrentTimeText("0:00");
                }
                // The runnable reschedules itself, so one post here keeps the time moving until
                // playback stops.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * When both views exist exactly one is visible: pause only when playing and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands this playlist to the manager through its static current playlist, then asks the
     * manager service to save it to Radio209721_playlist.json; the static is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.action.SAVE", null, this,
                Radio209721_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209721_playlist.json");
        Radio209721_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(saveIntent);
    }

    /**
     * Leaves the time visible after stopping, so a stop mid-blink does not keep it hidden; nothing
     * happens before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Resets the seek bar and time text to 0, finding the seek bar on first use.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a cache service or with an empty path; otherwise the service turns the cache
     * name into a file path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping its current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this.playlist, the new playlist
                // replaces it only if it is the same playlist, and its current index is realigned
                // first.
                if (! oldPlaylist.matches(this.playlist)) {
                    // A different playlist in the service is left untouched and the service keeps
                    // playing it.
                    if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when the item at it is the service's current item;
                    // otherwise the current item is searched in the new playlist, first as an item
                    // and then by URI. Example: old index 2 holds A but the service plays B, which
                    // sits at 5 in the new list, so the new current index becomes 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            ! AudioItem.areSame(oldPlaylist.getItem(index),
                                    this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows the
                // same state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart and keeps the controls,
     * title and rows in step with them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is missing or playing another playlist,
            // so events about other playlists never touch these controls.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. valueOf throws on null or an unknown
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Paused shows play and blinks the time; Playing restarts the UI update and stops
                // blinking; Stopped resets progress; Preparing shows the pause button, writes the
                // service's title and resets the time to 0:00.
                switch (state) {
                    case Paused:
                        Radio209721.this.updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        Radio209721.this.updatePlaybackUi();
                        Radio209721.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        Radio209721.this.updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop only when a title other than no_track is
                        // shown.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio209721.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio209721.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their play state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio209721.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app742068.extra.SEEK_POSITION", 0);
                    Radio209721.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev641680.app742068.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the service is
                // stopped is blanked when a title other than no_track is shown, so a stopped
                // player does not show a stale title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                // Show custom track title only when playing something (not stopped)
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev641680.app742068.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Radio209721.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this.playlist
     * and reaches the service, a failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before this.playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has no playlist or holds the same one,
                // false when there is no service or it holds another playlist.
                boolean updatePlayingPlaylist = true;
                if (Radio209721.this.audioService == null ||
                        Radio209721.this.audioService.getPlaylist() != null &&
                        ! Radio209721.this.audioService.getPlaylist().isSamePlaylist(Radio209721.this.playlist)) {
                    updatePlayingPlaylist = false;
                }

                // Loaded playlists start with repeat off, while shuffle keeps the mode read before
                // the replacement.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio209721.this.getPlaybackMode();
                Playlist newPlaylist = Radio209721_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio209721.this.playlist = newPlaylist;
                    Radio209721.this.playlist.repeatMode = repeatMode;
                    Radio209721.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist aligns the current track with the service before the
                    // list is redrawn.
                    Radio209721.this.syncServicePlaylist(Radio209721.this.playlist);

                    Radio209721.this.refreshPlaylistView();
                    // The freshly loaded playlist is written back through the manager.
                    Radio209721.this.savePlaylist();

                    // Only a service that was on this playlist, or had none, gets the new object.
                    if (updatePlayingPlaylist) {
                        Radio209721.this.audioService.setPlaylist(Radio209721.this.playlist);
                        Radio209721.this.audioService.playerType = 3;
                    }
                    Radio209721.this.updatePlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A failed load falls back to expanding the playlist from the resource arrays,
                // which later broadcasts PLAYLIST_EXPANDED or ERROR.
                Radio209721.this.expandPlaylist();
            }
            else if ("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, but without savePlaylist, since the expand request already
                // carries SAVE_AFTER_EXPANDING.
                boolean updatePlayingPlaylist = true;
                if (Radio209721.this.audioService == null ||
                        Radio209721.this.audioService.getPlaylist() != null &&
                        ! Radio209721.this.audioService.getPlaylist().isSamePlaylist(Radio209721.this.playlist)) {
                    updatePlayingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio209721.this.getPlaybackMode();
                Playlist newPlaylist = Radio209721_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio209721.this.playlist = newPlaylist;
                    Radio209721.this.playlist.repeatMode = repeatMode;
                    Radio209721.this.playlist.shuffleMode = shuffleMode;

                    Radio209721.this.syncServicePlaylist(Radio209721.this.playlist);

                    Radio209721.this.refreshPlaylistView();

                    if (updatePlayingPlaylist) {
                        Radio209721.this.audioService.setPlaylist(Radio209721.this.playlist);
                        Radio209721.this.audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                Radio209721.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio209721.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each menu item carries the action as its group id and the row index as its item id, which
     * onContextItemSelected reads back. Nothing is added for a missing playlist or an index
     * outside it.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {

        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, offered only when the row has an item.
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Expands the refresh action view as the animation; when the menu item does not exist yet the
     * request is remembered in startProgressWhenReady and onCreateOptionsMenu starts it once the
     * item is found.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Starts the manager's EXPAND action: a playlist shell built without tracks, named
     * Radio209721/radio_playlist_0, with the current shuffle mode and repeat off, goes into the
     * manager's static slot, and the intent carries the ids of the files, titles, descriptions and
     * types arrays plus the file to save into. The answer comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio209721_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio209721/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio209721_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio209721_track_files);
        expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio209721_track_titles);
        expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio209721_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio209721_track_types);
        expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209721_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    // The last station URL that gave no statistics page
    volatile String lastBadUrl;

    /**
     * False for null. True for any other string that differs from lastBadUrl.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Ignores null or empty text; otherwise reuses one toast created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the request like requestSoundSetting, then asks through a dialog whether to open the
     * system screen that grants this package write settings access. The answer returns in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which resumes the stored request only if
     * access was granted.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Do the request for write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this one package.
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app742068"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A textColor of -1 asks for the primary color of the toolbar theme; when the theme attribute
     * is missing the previous primaryColor stays. The secondary color starts as the primary and
     * becomes the theme's accent when the attribute exists. The primary color then tints the play,
     * pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {

            int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.primaryColor = textColor;
            }
        }
        else {
            this.primaryColor = textColor;
        }

        this.secondaryColor = this.primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * -1 in either field means no pending sound request; both are set together and cleared
     * together.
     */
    private AudioCacheInterface pendingLoad;
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * On return from the write settings screen, granted access resumes the stored request, which
     * may now ask for storage permission; a refusal drops it. Every result also reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSoundSetting(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no runtime check for this access, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Pause and stop only send actions. Previous and next go
     * through the service when it plays this playlist, otherwise they just move the list cursor
     * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Without playback of this playlist only the highlighted row moves; nothing
                    // starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
                // SEQUENTIAL.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    private int toolbarColor;

    /**
     * A toolbarColor of -1 leaves the control bar background as it is; the text color is always
     * passed on, where -1 triggers the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio209721_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in order: controls inflated from the stub, button listeners, list, saved
     * state, launch extras, then the playlist from the manager or straight from the resource
     * arrays, followed by volume stream, ad, display rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio209721_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one set on
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Hook up recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager= new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (this.themeResId == -1) {
            this.themeResId = AppUtils.getThemeResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info dialog content, the status title and the menu flags saved by
        // onSaveInstanceState; a saved pending item means an info fetch was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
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
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // The extra is read only on a fresh creation, so a rotation does not start the track
            // again.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A restored activity or one opened from a notification does not auto-play track 0.
        this.autoPlayOnLoad = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no second load starts; the expandable flags are
        // computed only on a fresh creation, since a restored activity has them from its state,
        // and an expansion in progress shows the refresh animation.
        if (Radio209721_PlaylistManager.isLoading(this)) {

            if (savedInstanceState == null) {
                boolean hasTypes = Playlist.isExpandable(this,
                        R.array.Radio209721_track_types, R.array.Radio209721_track_files);
                this.playlistIsExpandable = hasTypes;
                this.needRefreshAction = hasTypes;
            }

            if (Radio209721_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            boolean hasTypes = Playlist.isExpandable(this,
                    R.array.Radio209721_track_types, R.array.Radio209721_track_files);

            this.playlistIsExpandable = hasTypes;

            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;

                // Maximum age for the saved playlist file in milliseconds: 86400000 ms is 24
                // hours.
                long expiration = 86400000L;

                // Do not reload playlist if we are showing a dialog or have one
                if (showingTrackInfo) {
                    expiration = 0;
                }
                else if (restoringTrackInfo) {
                    expiration = 0;
                }

                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
                // registered in onStart.
                Intent loadIntent = new Intent("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.action.LOAD", null,
                        Radio209721.this, Radio209721_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.FILENAME", "Radio209721_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app742068.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
                startService(loadIntent);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without any manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio209721/radio_playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio209721_track_files,
                        R.array.Radio209721_track_titles,
                        R.array.Radio209721_track_descriptions,
                        R.array.Radio209721_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the share action only when shareActionVisible, always showing it with its icon, and
     * keeps refresh only when needRefreshAction, storing its item so the animation can run on it;
     * a remembered animation request starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the two dialogs. The info dialog's OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels the running task, clears the pending item and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * For the info dialog, fills the title, falling back to track_has_no_title, and shows each of
     * the artist, album, year, stats and description sections only when its text is non-empty. For
     * the progress dialog, starts the fetch for pendingTrackInfoItem: server stats for live
     * streams, tags from AssetInfoTask for assets and from FileMetadataTask for other items.
     * Without a pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are applied only while showingTrackInfo is true and the content view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live streams get server stats only when the URI is non-null and differs from
                    // lastBadUrl. Otherwise the dialog shows the title and description at once,
                    // with empty stats.
                    if (isNewBadUrl(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask statsTask = new ShoutcastInfoTask(new ShoutcastInfoTask.StatusListener() {
                            @Override
                            public void onTrack(ListenerStats stats) {
                                loadTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                // A station with no statistics page is not asked again.
                                if (code == -3 || code == -1) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        // Stored so cancelling the progress dialog, or onDestroy, can cancel the
                        // request.
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[] { item.uri });
                        return;
                    }
                    loadTrackInfo(item, ListenerStats.empty());
                    return;
                }
                // Files get their tags from a task: AssetInfoTask for assets,
                // FileMetadataTask otherwise. An empty title from the tags falls back to the
                // item's own title.
                this.pendingTrackInfoItem = item;
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(PlaylistInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        // Example: tags with an empty title and an item titled Show A give Show A;
                        // a null info leaves artist, album and year null, which hides their
                        // sections.
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder radio and URI a.mp3 open radio/a.mp3; a null or empty
                        // folder opens a.mp3 itself.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any non-asset item has its tags read from its URI by a background task.
                FileMetadataTask fileTask = new FileMetadataTask(infoListener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // Posted rather than called directly, so the removal runs after the current showDialog
            // call has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Refresh saves the scroll and re-expands the playlist. Share builds a text from the service's
     * current track, or from the list's current row, and falls back to the app name. Stop sends
     * the stop action. Shuffle and repeat choices set the mode without a toast. Items not handled
     * here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.refresh: {

                saveListScroll();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Only shows the no_current_track message.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:

                String nowPlaying = "";
                // With a service track, the text is the service's title wrapped in listening_to,
                // unless it is empty or no_track, followed by the URI of a remote item.
                if (this.audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = this.audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            ! nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty result, or the listening_to text with an empty argument as
                // getNowPlayingText returns for an item without title and URI, is replaced by the
                // app name.
                if (nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.listening_to, ""))) {
                    String appName = AppUtils.getAppName(this, this.themeResId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:

                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the group id that onCreateTrackContextMenu assigned, with the item id as the
     * row index; an item id of -1 and unknown groups go to the superclass, and every handled group
     * returns true even when its checks skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        final int itemIndex = item.getItemId();
        switch (item.getGroupId()) {

            case 6:
                // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev641680.app742068.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Builds a play PendingIntent for this row, with the playlist id, the manager prefix,
            // the title and a PendingIntent that reloads Radio209721_playlist.json, and gives it
            // to the cache service with the download; live streams and items that cannot be
            // downloaded are skipped.
            case 11:
                // Cache and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                        // Each PendingIntent takes its own code from RequestCodes.next(): with
                        // flags 0 the system hands back an existing PendingIntent whose intent and
                        // request code match, extras aside, so fresh codes keep this row's extras
                        // from being replaced by an earlier request's.
                        int requestCode = RequestCodes.next();

                        String title = audioItem.title;

                        // Build pending intent
                        Intent playIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio209721_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app742068.extra.TITLE", title);
                        }

                        // The reload intent travels as a PendingIntent inside the play intent's
                        // extras.
                        Intent playListIntent =
                                Radio209721_PlaylistManager.createLoadIntent(this,
                                        "Radio209721_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,  RequestCodes.next(),
                                        playListIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {

                            // A bound cache service is called directly; otherwise the same
                            // download is requested by starting the service with DOWNLOAD and
                            // AUTOPLAY set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path as cache and play, without autoplay or a play intent.
            case 12:
                // Cache now
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel caching
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stop and pause act only on the row the service is currently playing from this
            // playlist.
            case 17:
                // Stop
                if (this.audioService != null
                        && playlist != null && isPlayingCurrentPlaylist()
                        && playlist.isCurrentIndex(itemIndex)) {

                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio209721.this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 16:
                // Pause
                if (this.audioService != null
                        && this.playlist != null && isPlayingCurrentPlaylist()
                        && playlist.isCurrentIndex(itemIndex)) {

                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio209721.this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Both play groups start the row through playTrack.
            case 14:
            case 15:
                // Play
                playTrack(itemIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // For the row being played, playback stops before its saved progress is set to 0; for
            // any other row the progress is reset only when the cache service is bound. Rows are
            // redrawn only when something changed.
            case 18:
                // Reset the track's progress
                if (this.audioService != null && this.playlist != null) {
                    boolean needRefresh = false;
                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(itemIndex)) {

                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(
                                    this.playlist.getItemPath(itemIndex), 0);
                        }
                        needRefresh = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(
                                this.playlist.getItemPath(itemIndex), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Sound groups first make sure write settings access exists, then go through the
            // storage permission check; the group number doubles as the request code 1, 2 or 3.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.requestSoundSetting(1, itemIndex);
                    }
                    else {
                        this.requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        this.requestSoundSetting(2, itemIndex);
                    }
                    else {
                        this.requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        this.requestSoundSetting(3, itemIndex);
                    }
                    else {
                        this.requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            // Shares the row's title text, replaced by the app name when the row has neither title
            // nor URI.
            case 4:
                // Share the item
                if (shareAllowed) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                                String appName = AppUtils.getAppName(this, this.themeResId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Loads the ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add ad to layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info task and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, the pending info item, the status title and the menu flags; the
     * info dialog's scroll position is read from the live view only while it is showing, otherwise
     * no scroll value is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListScroll();
        this.retainingInstance = false;
    }

    /**
     * Refreshes ads when coming back from stopped, only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with the START action, registers the audio, ringtone and playlist
     * manager receivers with the in-process LocalBroadcastManager, then refreshes the controls
     * from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (! serviceBound  && ! bindingInProgress) {
            // Marked before binding so a later onStart does not bind again while the connection is
            // pending.
            this.bindingInProgress = true;
            Intent startIntent = new Intent("com.mivorio.dev641680.app742068.audio.action.START", null,
                    Radio209721.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev641680.app742068.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app742068.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app742068.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app742068.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app742068.Radio209721.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters the three receivers, forgets the cached title and seek bar
     * views, which the next start looks up again, and stops the refresh animation and blinking.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistIsExpandable &&
                ! Radio209721_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService also covers a bind that has not connected yet, which is why
        // bindingInProgress counts here.
        if (this.serviceBound || this.bindingInProgress) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
        // The service connection restarts the blinking on the next start.
        stopBlinking();
    }

    /**
     * Codes 1, 2 and 3 are the sound types stored by requestSoundSetting; a grant sets the sound
     * for the stored row, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // No matter what, clear pending values
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Counts as phone capable when there is no telephony manager or its phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that makes the cache records agree with the playlist, the files on disk and
     * the service's state for the playing track. activity must be assigned before execute, since
     * doInBackground reads the playlist and services from it. The result says whether any record
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio209721 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheDirty = false;
            if (playlist != null && this.activity.audioCacheService != null) {

                // testSavedItems requires the cache to be enabled before a saved file counts;
                // queueNewItems lets queued items start downloading.
                boolean testSavedItems = CacheSettings.isCacheEnabled();
                boolean queueNewItems = CacheSettings.isAutoDownloadEnabled();
                // If player is present, restart stopped tracks
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, restartItem is AudioItem.empty() and
                    // isPlayingThisPlaylist is false, so the final status block never runs for any
                    // row.
                    AudioItem restartItem;
                    if (isPlayingThisPlaylist) {
                        restartItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        restartItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;

                        boolean isRestartItem = audioItem.isSameAs(restartItem);

                        if (this.activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                            // Example: a saved record whose file is gone, or any saved record
                            // while the cache is disabled, is unmarked; a downloaded record
                            // becomes saved when its file exists and NONE otherwise.
                            if (cacheItem.saved) {
                                if (!(testSavedItems && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setSaved(fromUri, false);
                                    cacheDirty = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                if (testSavedItems && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setSaved(fromUri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                cacheDirty = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued records start downloading when auto download is on, except
                            // live streams and items that cannot be downloaded; PLAYING or
                            // STREAMING records become STOPPED unless the row is the current one
                            // of a service playing this playlist.
                            if (queueNewItems && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isRestartItem)) {
                                this.activity.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                cacheDirty = true;
                            }
                        }

                        // The row the service is on takes STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its record as it is.
                        if (isPlayingThisPlaylist && isRestartItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                    cacheDirty = true;
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                    cacheDirty = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                cacheDirty = true;
                            }
                        }
                    }
                }
                else {
                    // Just look for matching cache items for each track
                    int count = this.activity.playlist.size();
                    // Without a service only the saved and downloaded records are reconciled, and
                    // play states stay untouched.
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;

                        if (this.activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.saved) {
                                if (testSavedItems && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                                this.activity.audioCacheService.setSaved(fromUri, false);
                            }
                            else {
                                // Records neither saved nor downloaded are skipped and do not mark
                                // the cache dirty.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (testSavedItems && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setSaved(fromUri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            cacheDirty = true;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return cacheDirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn when the pass was cancelled, changed nothing, or the list is
            // gone.
            if (isCancelled() || !(Boolean) result || this.activity.recyclerView == null) return;

            RecyclerView.Adapter adapter =
                    this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when external storage is mounted for reading and writing, which setAsSound
     * requires.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
