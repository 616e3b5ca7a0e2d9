package com.mivorio.dev641680.app742068;

/**
 * One entry of the audio cache index, kept under the URI of the track it stands for.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True when the downloaded file is kept in the cache directory.
     */
    public boolean saved;
    public CacheState state = CacheState.NONE;
    /**
     * Name of the file inside the cache directory, or "" when the item has no file.
     */
    public String fileName = "";
    /**
     * Playback position of the item.
     */
    public int progress;

    /**
     * Returns a new item that is not saved, has no file and is in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
