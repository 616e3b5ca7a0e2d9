package com.mivorio.dev641680.app742068;

import android.content.Intent;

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
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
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

        reply(intent, result);
    }
}
