package com.mivorio.dev641680.app742068;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded item as saved in a cache file other than the current one: the KEY item gets
 * the file at PATH in the cache named by AUDIO_CACHE_FILENAME. A map registered under that name
 * is updated too, so a later save of it keeps the item. Started with startForegroundService, so it
 * runs in the foreground. Always replies with a SAVED, CANCELLED or ERROR local broadcast carrying
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is stopped; an update not yet written then reports CANCELLED.
     */
    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.PATH");
        String result = "ERROR";
        if ("com.mivorio.dev641680.app742068.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.read(file);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts out empty.
                    }
                }
                map.setPath(key, path);
                map.setSaved(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.write(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev641680.app742068.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
