package com.mivorio.dev641680.app742068;

/**
 * The audio cache as its clients see it. Every key is the URI of a track.
 */
public interface AudioCacheInterface {
    /**
     * Told about every change of an item of the cache.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * Sets the playback position of an item
     */
    void updateProgress(String key, int progress);

    /**
     * Sets the playback position and the state of an item
     */
    void updateProgressStatus(String key, int progress, CacheItem.CacheState state);

    /**
     * Sets the state of an item, adding the item when the cache does not hold it
     */
    void setStatus(String key, CacheItem.CacheState status);

    /**
     * Marks the file of an item as kept in the cache or not
     */
    void setSaved(String key, boolean saved);

    /**
     * Returns a copy of the item, or an empty item when the cache does not hold it
     */
    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    /**
     * True when the item's file has been downloaded and kept in the cache
     */
    boolean isDownloaded(String key);

    /**
     * Returns the full path of the item's file, or "" when it has none
     */
    String getFilePath(String key);

    /**
     * Returns the name of the item's file in the cache directory, or "" when it has none
     */
    String getFileName(String key);

    /**
     * Downloads the item into the cache
     */
    boolean download(String uri);

    void cancelDownload(String uri);

    /**
     * Deletes the item's file from the cache
     */
    boolean deleteCache(String uri);

    String getCacheDirectory();

    /**
     * Merges the index saved in the given file into the current one, then deletes that file
     */
    void mergeCache(String file);

    /**
     * Makes the index saved in the given file the current one
     */
    void selectCache(String file);
}
