package com.mivorio.dev641680.app742068;

/**
 * The switches of the audio cache. The app has no settings screen for them, so the cache is
 * always used and downloads are always allowed. They need no Context and may be read on any
 * thread.
 */
public final class CacheSettings {
    /**
     * Whether files kept in the cache are used (and checked to still exist)
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether queued items are downloaded without being asked again
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * Whether files may be downloaded into, or deleted from, the cache
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
