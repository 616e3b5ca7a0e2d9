package com.mivorio.dev641680.app742068;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the FILENAME extra to the app-private
 * file of that name. Started with startForegroundService, so it runs in the foreground. Always
 * replies with a SAVED, CANCELLED or ERROR local broadcast carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is stopped; a save that has not yet started then reports CANCELLED.
     */
    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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

        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev641680.app742068.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
