package com.mivorio.dev641680.app742068;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache file services (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) share: each
 * notes when it is stopped, and always replies with a "<its name>.broadcast.<result>" local
 * broadcast carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Set when the service is stopped; work not yet done then reports CANCELLED.
     */
    protected volatile boolean cancelled = false;
    private final String name;

    AudioCacheWorker(String name) {
        super(name);
        this.name = name;
    }

    /**
     * For a worker started with startForegroundService: runs it in the foreground under the given
     * notification id, on the audio_cache channel.
     */
    protected void startForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    protected void reply(Intent request, String result) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev641680.app742068." + name + ".broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
