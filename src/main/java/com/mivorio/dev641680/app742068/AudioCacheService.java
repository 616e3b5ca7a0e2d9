/*
 * Keeps an index of cached audio downloads as an AudioCacheMap named by a cache file, and
 * coordinates the helper services that download items and that save, load and update that index.
 * Requests arrive as start intents or through the AudioCacheInterface methods. Each helper reports
 * back through local broadcasts, which four inner receivers match against the file being loaded or
 * saved and the set of pending downloads; they then update the map and rebroadcast AudioCache
 * events. Maps are shared by filename through a static registry, so a map stays reachable by name
 * after currentCache moves on. Starting a download puts the service in the foreground, and
 * activeDownloads counts downloads off so the index is saved and the notification removed when the
 * last one ends.
 */
package com.mivorio.dev641680.app742068;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface by handing each item query or update to currentCache. It falls
 * back to empty results when currentCache is null, which happens only after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Set in onCreate and used by the PROGRESS handler to redraw the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change only the text
     * and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this instance, so bound clients
        // call the interface methods directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything broadcasts, because statusListener and every broadcast
        // helper send through localBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel id passed to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound, and VISIBILITY_SECRET keeps it
            // off the lock screen; badges, lights and vibration are turned off as well.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this replaces only a null map or the
        // static AudioCacheMap.emptyMap.
        if(currentCache == null || currentCache == AudioCacheMap.emptyMap)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // statusListener is declared after currentCache, so it was still null when the field
        // initializer built the map. Attaching it here is what makes status changes move
        // lastChangeTime and go out as STATUS_CHANGE broadcasts.
        currentCache.statusListener = statusListener;

        // Each receiver is registered once and hears only the local broadcasts of its own helper;
        // onDestroy unregisters it and sets the field back to null.
        if(downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev641680.app742068.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Marks that no save is in flight, so no saver reply matches until saveCache
                // records a filename.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Marks that no load is in flight, so the first loadCache for any non-empty name
                // goes ahead.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no helper reply can change the state being torn
        // down below.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts while currentCache is still set. When currentFilename is non-empty,
        // saveCache registers the map under that name in the static registry, so the map stays
        // reachable after this instance is gone.
        saveIfChanged();

        if(currentCache != null) {
            // Detaching the listeners stops the map, which may still sit in the registry, from
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. The START and SET_ITEM branches are empty, so a START
        // intent only brings the service up.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev641680.app742068.AudioCache.action.START")) {

        } else if(action.equals("com.mivorio.dev641680.app742068.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current file. If both are
            // empty, saveCache and loadCache return without doing anything.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when a status change is newer than the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if(action.equals("com.mivorio.dev641680.app742068.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if(action.equals("com.mivorio.dev641680.app742068.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.mivorio.dev641680.app742068.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as
            // null, so the download then simply does not autoplay.
            enqueueDownload(
                    intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.mivorio.dev641680.app742068.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI"));
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it; it
        // comes back only on the next explicit start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all had unbound.
        return true;
    }

    /**
     * The same id names the Android O channel and is passed to the builder, so the download
     * notification lands in that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * A private preferences file holding one boolean per cache file under NOT_FOUND_PREFIX plus
     * the filename, for example "notfound_" plus "old.idx" gives the key "notfound_old.idx".
     */
    private static final String SHARED_PREF_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {return 1024;}
    /**
     * Static, so it is shared by every instance of the service. It is created lazily as a
     * ConcurrentHashMap, so reads and writes from different threads need no extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry, and a null or empty filename is ignored, so an unnamed cache
     * never enters the registry. For example, registerCacheMap("", map) does nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0)
            return;
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps == null)
            return;
        if(cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for an empty name or before any registration; callers take null to mean that no
     * map is held for that file.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }
    /**
     * Sets the flag that mergeCache reads, so later merge requests for this file do not start the
     * loader again. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
            editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
            editor.apply();
        }
    }

    /**
     * An empty name means the current cache is unnamed. saveCache then skips it, and selectCache
     * merges it into the next file's map instead of saving it.
     */
    private String currentFilename = "";
    /**
     * loadingFilename and savingFilename name the file whose load or save is in flight. They are
     * used both to skip duplicate requests and to match helper replies. When pendingFilename is
     * non-empty, that file's load starts after the next saver reply.
     */
    private String loadingFilename, pendingFilename = "", savingFilename;
    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;
    /**
     * Timestamps in milliseconds. Example: a change at 1000 and a save requested at 1200 set
     * saveRequestTime to 1200. Another change at 1300 arrives while the saver runs. SAVED then
     * sets lastSaveTime to 1200, which is below 1300, so the index still counts as changed.
     */
    private long lastChangeTime, lastSaveTime, saveRequestTime;

    /**
     * Attached to every map this service creates or adopts, so deletions made by the map report a
     * DELETED broadcast, or an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, boolean result) {
            if(result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Instance fields initialise in declaration order, so statusListener below is still null at
     * this point; onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change moves lastChangeTime forward, which makes hasUnsavedChanges true until
     * the SAVED reply of a save requested after it. The change is also broadcast and passed on to externalListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev641680.app742068.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if(externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles the downloader's five broadcasts. A broadcast concerns this service when it was
     * started for the current cache file or when its URI is already in currentCache. Only then are
     * the map, the notification or the pending set touched, and a finished download counts off one
     * foreground download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads started under currentFilename. A download started under
            // another file is still handled when its URI is in the current map.
            boolean currentCacheDownload = cacheFilename != null && cacheFilename.equals(currentFilename);

            if("com.mivorio.dev641680.app742068.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Sets DOWNLOADING, adds the URI to the pending set and rebroadcasts. The set
                    // ignores the duplicate when enqueueDownload already added the URI.
                    if(currentCacheDownload || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(currentCacheDownload || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.TO_PATH");

                        // setSaved runs before setStatus, so anything reacting to the DOWNLOADED
                        // status change already sees the item as saved.
                        currentCache.setSaved(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent given to enqueueDownload travels through the
                        // downloader's extras. A cancelled PendingIntent is ignored, so the
                        // download still finishes normally.
                        if(intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT");
                            if(playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, because isPending would be false
                        // afterwards and the download would never be counted off.
                        boolean wasActive = currentCacheDownload || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are counted off.
                        if(wasActive) {
                            endDownload();
                        }
                    }

                    // This also runs when the URI was in the current map, so a download started
                    // for another cache file updates the current map above and is forwarded to
                    // that file as well.
                    if(!currentCacheDownload) {
                        // The download belongs to another cache file, so the updater stores it there
                        String toPath = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.TO_PATH");
                        // The cache file, URI and path must all be non-empty; otherwise the result
                        // is not forwarded.
                        if (cacheFilename != null && cacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev641680.app742068.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev641680.app742068.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev641680.app742068.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev641680.app742068.extra.PATH", toPath);
                            // ContextCompat starts a foreground service from Android O and a plain
                            // service on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // PROGRESS only redraws the notification and leaves the cache status
                    // untouched.
                    if(currentCacheDownload || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev641680.app742068.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev641680.app742068.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.TO_PATH");
                        // Keeps the text after the last separator. For example,
                        // "/data/cache/a.mp3" gives "a.mp3", "C:\x\y.mp3" gives "y.mp3", and a
                        // path with no separator is kept whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int slash = filename.lastIndexOf('/');
                            int backslash = filename.lastIndexOf('\\');
                            int separator = slash >= 0 ? slash : backslash;
                            if (separator >= 0) {
                                filename = filename.substring(separator + 1);
                            }
                        }
                        // The shared builder keeps the title, icon and ongoing flag. Notifying
                        // with the id given to startForeground replaces the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(currentCacheDownload || currentCache.contains(fromUri)) {
                        // The status is set for any matching download. It is counted off only when
                        // it belonged to the current file or was pending, the same rule DOWNLOADED
                        // uses.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if(currentCacheDownload || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            endDownload();
                        }
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(currentCacheDownload || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // The downloader's message is sent in the FILE extra of an ERROR
                        // broadcast; without one, broadcastError sends FILE empty.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev641680.app742068.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Counted off under the same rule as CANCELLED and DOWNLOADED, so a
                        // download this service never counted does not lower activeDownloads.
                        if(currentCacheDownload || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            endDownload();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Saver replies are matched against savingFilename, so a reply for a save that a later request
     * for another file replaced is dropped. Each outcome clears savingFilename and then starts any
     * pending load, so a load queued behind a save waits for it to end either way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime advances only on SAVED, to the time the save was requested, so a
                    // change made while the saver wrote stays unsaved. After a cancelled or failed
                    // save, hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveRequestTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            // A cancelled save sends CANCELLED but leaves lastSaveTime unchanged, so the changes
            // still count as unsaved.
            if("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Loader replies come in two kinds, told apart by MERGE_AND_DELETE. Merges started by
     * mergeCache fold another cache file into the current map. Plain loads started by loadCache
     * are matched against currentFilename and loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.MERGE_AND_DELETE", false);
                if(filename != null && filename.length() > 0){
                    if(merge) {
                        boolean merged = false;
                        // A merge of the current file into itself is refused.
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if(map != null) {
                                // The loaded map takes over this service's listeners, so its
                                // deletions and status changes report through this service.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if(map != currentCache && currentCache != null) {
                                    // The entries of the current map are merged into the loaded
                                    // map, which then replaces currentCache.
                                    map.merge(currentCache);
                                }
                                currentCache = map;
                                // Registered under the current file's name, not the merged file's.
                                // When the current file is unnamed, registerCacheMap ignores the
                                // call.
                                registerCacheMap(currentFilename, currentCache);
                                // The merged source file is deleted in the background and the
                                // result is ignored. markNotFound then keeps mergeCache from
                                // asking for it again, and its registry entry is removed.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // LOADED is broadcast only when a merge happened. merged stays false when
                        // filename is the current file or no map is registered under it.
                        if(merged) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // combined index.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // A non-merge LOADED is handled only for the file that is still current,
                        // so replies for a file switched away from are ignored. With mergeCurrent set to
                        // true, a registered map other than currentCache is merged with
                        // currentCache before it takes its place.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets a later loadCache of the same file start
                        // again.
                        loadingFilename = "";
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                // Cancelled loads are matched only against loadingFilename, so a merge being
                // cancelled sends nothing.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so later mergeCache calls skip it, with no
                // broadcast. A missing file for a plain load reports a general error.
                if(merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without a broadcast. The file is not flagged, so a
                // later mergeCache may try it again.
                if(!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles replies for downloads that were forwarded to another cache file's updater; each
     * reply is keyed by the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.PATH");
                    if(intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT");
                        if(playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI is removed and counted off; isPending being true also
                    // guarantees pendingDownloads is non-null on the next line. A URI that is not
                    // pending is only rebroadcast, because no foreground count was taken for it.
                    if(isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        endDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    // Cancelled or failed updates are counted off only when pending and send no
                    // broadcast of their own.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        endDownload();
                    }
                }
            }

            if("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        endDownload();
                    }
                }
            }
        }
    }

    /**
     * Package-private and set in onCreate; every broadcast helper depends on it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Saves the given cache using a foreground service.
     * @param filename filename of the cache
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        // With an empty filename or a null cache the call does nothing, so an unnamed current
        // cache is never saved.
        if(filename == null || filename.length() == 0 || cache == null)
            return;
        // A save already in flight for the same file is not repeated. Changes made meanwhile stay
        // marked unsaved by the timestamps, and the next saveIfChanged picks them up.
        if(!filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, so it can be found by filename
            // through getCacheMap.
            registerCacheMap(filename, cache);
            saverIntent.putExtra("com.mivorio.dev641680.app742068.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded when the request is made, not when the saver finishes; see the SAVED
            // handler.
            saveRequestTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes filename the current cache file. With no registered map, a fresh map becomes current
     * and a load is started. With mergeCurrent set to true, a registered map is merged with the previous
     * currentCache. currentFilename is set last.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            // Registered before loadCache, so the LOADED reply's switchCache finds this map under
            // the same name.
            registerCacheMap(filename, currentCache);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeCurrent && currentCache != null && map != currentCache) {
                map.merge(currentCache);
            }
            currentCache = map;
        }
        // Set last, so getCacheMap above and any merge use the state from before the switch.
        currentFilename = filename;
    }

    /**
     * Save the cache index, but only if the cache has changed since the last save
     */
    private void saveIfChanged() {
        // Called from onDestroy and from endDownload when the last download ends.
        if(hasUnsavedChanges()) {
            saveCache(currentFilename, currentCache);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProgress(String key, int progress) {
        // The setters below all pass through to currentCache, and calls made after onDestroy are
        // ignored.
        if(currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if(currentCache != null) {
            currentCache.setProgressStatus(key, progress, state);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSaved(String key, boolean saved) {
        if(currentCache != null) {
            currentCache.setSaved(key, saved);
        }
    }

    void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            // A second request for a file already loading is skipped. The loader is started as a
            // plain service, not a foreground one.
            if(!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev641680.app742068.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                // Clearing pendingFilename here keeps a later saver reply from starting the same
                // load again.
                if(filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Shows the foreground notification.
     */
    private void showForeground(Notification notification) {
        // Each call adds one count. startForeground with the same id replaces the earlier
        // notification, so only one is shown however many downloads run.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCacheFile(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename. For
        // example, a SAVE_CACHE intent with FILENAME "b" registers and saves the current map as
        // "b".
        saveCache(filename, currentCache);
    }

    private void addPendingDownload(String fromUri) {
        // Created lazily; removals set the field back to null once it is empty, and ArraySet
        // ignores duplicate URIs.
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private boolean hasUnsavedChanges() {
        // Equal timestamps count as saved; only a change strictly after the last recorded save
        // request reports true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that the current service has loaded the cache
     * @param filename name of the cache file
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that the current service has saved the cache
     * @param filename name of the cache file
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that an item is being downloaded
     * @param fromUri key of the downloaded item
     * @param toPath path where the item will be saved
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that an item has been downloaded
     * @param fromUri key of the downloaded item
     * @param toPath path where the item has been saved
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that an item has been deleted
     * @param fromUri key of the deleted item
     * @param toPath path where the item had been saved
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that loading or saving the cache has been cancelled
     * @param filename name of the cache file
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that an error occurred
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that an error occurred
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows a broadcast with LocalBroadcastManager to tell activities that an item was not downloaded because it is already in the cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app742068.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the builder of the notification shown in the system tray when a download is in progress
     * @return builder for the notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // Built once with a fixed title, icon and channel. setOnlyAlertOnce keeps progress
            // updates from alerting again, and setOngoing keeps the notification from being swiped
            // away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /* AudioCacheInterface methods */

    /** {@inheritDoc} */
    @Override
    public CacheItem getCacheItem(String key) {
        // currentCache is null only after onDestroy; these queries then return empty values
        // instead of reaching a map.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsItem(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDownloaded(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    /** {@inheritDoc} */
    @Override
    public String getFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    /** {@inheritDoc} */
    @Override
    public String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    boolean isPending(String fromUri) {
        // Safe to call with a null URI or before any download, and returns false in both cases.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Incremented by showForeground and decremented when a pending download ends or an enqueue
     * returns without starting one. When it reaches 0, the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose outcome this service is waiting for. The field is null whenever the set would be
     * empty, so each use checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts one download off, clamped at 0. When none is left, the index is saved and the
     * foreground notification is removed.
     */
    private void endDownload() {
        // Example: two downloads make activeDownloads 2. The first to end leaves 1. The second
        // leaves 0, which saves the index and stopForeground(true) removes the notification. An
        // extra call at 0 goes to -1 and is clamped back to 0.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Enqueues a download
     *
     * @param fromUri download from this URI
     * @param overwrite overwrite the item if it already exists in the cache
     * @param autoPlay if this is true, the play intent is sent after the download finishes
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // An already-pending URI returns true without taking another foreground count, so each URI
        // is counted once.
        if(isPending(fromUri)) {
            return true;
        }

        // The service goes foreground before any check. The already-cached and not-allowed returns
        // below call endDownload to take the count back.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file still exists is only marked READY and reported as
            // ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it
            // again.
            if(!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                File f = new File(toPath);
                if(f.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    endDownload();
                    return true;
                }
            }

            // When CacheSettings does not allow downloads, nothing is queued and false is
            // returned.
            if(!CacheSettings.isDownloadAllowed()) {
                endDownload();
                return false;
            }

            // The item is marked QUEUED and its directory created; mkdirs leaves an existing
            // directory as it is. The path is assigned before the downloader starts, so TO_PATH
            // reads back the stored path.
            currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            File cacheDirectory = new File(currentCache.getDirectory());
            cacheDirectory.mkdirs();
            String toPath = currentCache.createPath(fromUri);
            currentCache.setPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", currentCache.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev641680.app742068.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev641680.app742068.extra.TIMESTAMP", System.currentTimeMillis());
            if(playIntent != null) {
                intent.putExtra("com.mivorio.dev641680.app742068.extra.AUTOPLAY_INTENT", playIntent);
            }
            // OVERWRITE is always sent as false. The overwrite argument only decides whether the
            // cached check above is skipped.
            intent.putExtra("com.mivorio.dev641680.app742068.extra.OVERWRITE", false);
            ArrayList<String> badMimeTypes = new ArrayList<String>();
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev641680.app742068.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
            startService(intent);
            // Added after the start. The DOWNLOADING broadcast adds the same URI again, which the
            // set ignores.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean download(String fromUri) {
        // A plain download: no overwrite, no autoplay and no play intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    /** {@inheritDoc} */
    @Override
    public void cancelDownload(String fromUri) {
        if(currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            // Only queued or downloading items get a cancel request. The outcome comes back as a
            // CANCELLED broadcast, whose handler updates the status and counts the download off.
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev641680.app742068.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev641680.app742068.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev641680.app742068.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean deleteCache(final String fromUri) {
        if(currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Deletion also requires downloads to be allowed, so it returns false otherwise, even
            // for a cached item.
            if(CacheSettings.isDownloadAllowed()) {
                if(currentCache.isCached(fromUri)) {
                    final String toPath = currentCache.getFilePath(fromUri);
                    // A cached item with an empty path still returns true without deleting
                    // anything.
                    if(toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if(file.exists()) {
                            // The callback keeps the map in force now, so if selectCache switches
                            // before the deletion finishes, the map the file belonged to is still
                            // the one updated.
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if(result) {
                                        cache.setSaved(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            deleteTask.execute(toPath);
                        } else {
                            // A file that is already gone is marked unsaved and READY without a
                            // DELETED broadcast.
                            currentCache.setSaved(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /** {@inheritDoc} */
    @Override
    public void mergeCache(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                // The flag is set by markNotFound after a successful merge or a missing merge
                // source, and it keeps such files from being loaded again.
                SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
                }
            }
            // The current file is never merged into itself. The loader's reply is handled by the
            // MERGE_AND_DELETE branch of the loader receiver.
            if(!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev641680.app742068.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.dev641680.app742068.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void selectCache(String filename) {
        // If the current cache file has a name, that map is registered and saved before switching,
        // and is not merged into the new one. An unnamed current map is merged into the new file's
        // map instead (mergeCurrent set to true).
        if(filename.length() > 0) {
            // Nothing happens when filename is already current and a map exists.
            if (currentCache == null || !filename.equals(currentFilename)) {
                if (currentCache != null) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCacheMap(currentFilename, currentCache);
                        // The old file's map is saved under its own name before the switch, so it
                        // is not merged into the new one.
                        saveCacheFile(currentFilename);
                    } else {
                        switchCache(filename, true);
                        return;
                    }
                }
                // Also reached when currentCache is null, in which case switchCache only adopts or
                // creates the new file's map.
                switchCache(filename, false);
            }
        }
    }
}
