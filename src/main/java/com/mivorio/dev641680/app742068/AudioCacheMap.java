package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe index of the audio cache, from the URI of a track to its CacheItem. Items are kept
 * in least recently used order; past maxItems the eldest item is dropped and its file deleted,
 * and deleteListener is told the result. Every change of an item is passed to statusListener.
 * Listeners are called outside the lock. The files of all maps live in one directory inside the
 * application's cache directory. write and read hold the file format that AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * A map that holds nothing: an item put into it is dropped at once.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";

    volatile AudioCacheInterface.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;
    /**
     * Items dropped by the last change, collected under the lock and handled after it.
     */
    private final Map<String, CacheItem> evicted = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxItems) {
                    evicted.put(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns a copy of the item, or an empty item when the map does not hold it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        return copy(item);
    }

    /**
     * Returns NONE for an item the map does not hold.
     */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        change(key, null, null, state, null);
    }

    public void setSaved(String key, boolean saved) {
        change(key, saved, null, null, null);
    }

    public void setProgress(String key, int progress) {
        change(key, null, progress, null, null);
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        change(key, null, progress, state, null);
    }

    /**
     * Records the file of an item. The file is expected in the cache directory, so only its name
     * is kept.
     */
    public void setPath(String key, String path) {
        change(key, null, null, null, path != null ? new File(path).getName() : "");
    }

    /**
     * True when the item's downloaded file is kept in the cache.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * Returns the full path of the item's file, or "" when the item has no file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Returns the name of the item's file, or "" when the item has no file.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The directory of the cached files, inside the application's cache directory. The map has no
     * Context of its own, so the application is taken from the ActivityThread; java.io.tmpdir,
     * which Android points at the same directory, is the fallback.
     */
    public String getDirectory() {
        File root = null;
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (context != null) {
                root = context.getCacheDir();
            }
        } catch (Exception e) {
        }
        if (root == null) {
            root = new File(System.getProperty("java.io.tmpdir"));
        }
        return new File(root, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * Makes a path in the cache directory for the file of the given URI: a hash of the whole URI,
     * so that different URIs get different files, then the last path segment. For example,
     * "http://host/files/song.mp3" gives ".../audio_cache/5c1b2e3f_song.mp3".
     */
    public String createPath(String uri) {
        String name = uri != null ? uri : "";
        int end = name.length();
        int query = name.indexOf('?');
        int fragment = name.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        String hash = Integer.toHexString(uri != null ? uri.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    /**
     * Puts the items of the other map into this one, as most recently used. The other map's item
     * wins, except that an item saved here keeps its file when the other's is not saved.
     */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> source = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                source.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        List<String> changedKeys = new ArrayList<>();
        List<CacheItem.CacheState> changedStates = new ArrayList<>();
        Map<String, CacheItem> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : source.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && mine.saved && !item.saved) {
                    item.saved = true;
                    item.fileName = mine.fileName;
                }
                items.put(entry.getKey(), item);
                if (mine == null || mine.saved != item.saved || mine.state != item.state
                        || !mine.fileName.equals(item.fileName) || mine.progress != item.progress) {
                    changedKeys.add(entry.getKey());
                    changedStates.add(item.state);
                }
            }
            dropped = new LinkedHashMap<>(evicted);
            evicted.clear();
        }
        deleteFiles(dropped);
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            for (int i = 0; i < changedKeys.size(); i++) {
                listener.onStatusChanged(changedKeys.get(i), changedStates.get(i));
            }
        }
    }

    /**
     * Writes the map as JSON, eldest item first: {"items":[{"key", "saved", "state", "fileName",
     * "progress"}, ...]}. The file is replaced only when the whole text is written.
     */
    void write(File file) throws IOException {
        String text;
        synchronized (this) {
            try {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("saved", item.saved)
                            .put("state", item.state.name())
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
                text = new JSONObject().put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(text.getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Adds the items written by write. Throws FileNotFoundException when there is no such file,
     * and an IOException, adding nothing, when the file does not parse.
     */
    void read(File file) throws IOException {
        byte[] data = new AtomicFile(file).readFully();
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.saved = object.getBoolean("saved");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.fileName = object.optString("fileName", "");
                item.progress = object.optInt("progress");
                loaded.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        Map<String, CacheItem> dropped;
        synchronized (this) {
            items.putAll(loaded);
            dropped = new LinkedHashMap<>(evicted);
            evicted.clear();
        }
        deleteFiles(dropped);
    }

    /**
     * Applies the non-null values to the item, adding the item when the map does not hold it, and
     * tells statusListener when anything changed.
     */
    private void change(String key, Boolean saved, Integer progress, CacheItem.CacheState state, String fileName) {
        if (key == null) {
            return;
        }
        boolean changed;
        CacheItem.CacheState newState;
        Map<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null;
            if (item == null) {
                item = new CacheItem();
            }
            if (saved != null && item.saved != saved) {
                item.saved = saved;
                changed = true;
            }
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            if (fileName != null && !item.fileName.equals(fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (changed) {
                items.put(key, item);
            }
            newState = item.state;
            dropped = new LinkedHashMap<>(evicted);
            evicted.clear();
        }
        deleteFiles(dropped);
        AudioCacheInterface.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newState);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.saved = item.saved;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Deletes the files of dropped items off the main thread and tells deleteListener the result.
     */
    private void deleteFiles(Map<String, CacheItem> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            if (item.fileName.length() > 0) {
                final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDelete(key, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }
}
