package com.mivorio.dev641680.app742068;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first tick comes after one interval. Starting a running timer changes nothing.
     */
    public void start() {
        if (this.running) return;
        this.running = true;
        this.handler.postDelayed(this.tick, INTERVAL_MS);
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
