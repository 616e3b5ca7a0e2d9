package com.mivorio.dev641680.app742068;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the FILENAME extra to the app-private
 * file of that name. Started with startForegroundService, so it runs in the foreground. Always
 * replies with a SAVED, CANCELLED or ERROR local broadcast carrying the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try {
                    map.write(getFileStreamPath(filename));
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        reply(intent, result);
    }
}
