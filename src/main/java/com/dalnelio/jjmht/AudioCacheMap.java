/*
 * In-memory table that maps a cache key to its CacheItem (state, flag, priority, temp download
 * path), guarded by the instance lock; save and load turn it into a tab-separated private file.
 * Mutators create an entry on first use through obtain, so a setter never fails on an unknown key,
 * while getters return an empty item without adding one. File paths are derived from the key
 * alone, under an audio folder in the app cache directory. Dropping a flagged entry's priority to
 * zero deletes its file on a background task, which reports back through MapListener.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one audio cache file by key, and where their files lie in the cache directory.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /**
     * Shared placeholder instance with no map listener, so any file deletion it triggers is
     * reported to no one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told only when setItemState really changes a state; package-private, so the owner can attach
     * it after construction.
     */
    ItemListener itemListener;
    MapListener mapListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapListener mapListener) {
        items = new HashMap<>(capacity);
        this.mapListener = mapListener;
    }

    public synchronized boolean hasItem(String filename) {
        return items.containsKey(filename);
    }

    /** The item, or an empty one when the key is not in the map. */
    public synchronized CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // The lookup does not add the key; a missing key yields CacheItem.empty(), so callers need
        // no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getItemState(String filename) {
        return getItem(filename).state;
    }

    public synchronized boolean isCached(String filename) {
        // Cached means the flagged bit, which setItemFlag sets (AudioCacheUpdater does so once a
        // download is recorded).
        return getItem(filename).flagged;
    }

    public synchronized void setItemState(String filename, CacheItem.State state) {
        CacheItem item = obtain(filename);
        // Setting the same state again changes nothing and notifies no one.
        if (item.state != state) {
            item.state = state;
            if (itemListener != null) {
                itemListener.onItemStateChanged(filename, state);
            }
        }
    }

    public synchronized void setItemFlag(String filename, boolean flag) {
        obtain(filename).flagged = flag;
    }

    /** Priority 0 takes the item out of the cache: its file is deleted and the map listener told. */
    public synchronized void setItemPriority(final String filename, int priority) {
        CacheItem item = obtain(filename);
        item.priority = priority;
        // Only a flagged item has a file to remove. Clearing the flag first means a second
        // zero-priority call starts no second delete. Example: a flagged item at priority 3 given
        // priority 0 ends up unflagged, and exactly one FileDeleteTask runs on getFilePath(key).
        if (priority == 0 && item.flagged) {
            item.flagged = false;
            // The path is fixed now, under the lock, so the callback reports the same path that
            // was handed to the task.
            final String path = getFilePath(filename);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    if (mapListener != null) {
                        mapListener.onFileDeleted(filename, path, result);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized void setItemPriorityStatus(String filename, int priority, CacheItem.State status) {
        // Priority goes first, so with a zero priority the flag is already cleared and the delete
        // queued before the item listener hears of the new status.
        setItemPriority(filename, priority);
        setItemState(filename, status);
    }

    public String getCacheDirectory() {
        // Uses the application context from NetworkUtils, so no Context argument is needed; the
        // directory is only named here, not created.
        return new File(NetworkUtils.getApplicationContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** Where the item's file lies once downloaded. */
    public String getFilePath(String filename) {
        // The key's hash in hex keeps apart two keys whose guessed file names coincide, and
        // URLUtil.guessFileName supplies a readable name. Example: a key ending in /song.mp3 with
        // hashCode 255 gives ff-song.mp3; a negative hash prints as eight hex digits.
        String name = Integer.toHexString(filename.hashCode()) + "-" + URLUtil.guessFileName(filename, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public String createTempPath(String filename) {
        // A partial download sits beside its final file in the same directory and shares its
        // key-derived name.
        return getFilePath(filename) + ".tmp";
    }

    public synchronized void setDownloadPath(String filename, String path) {
        obtain(filename).downloadPath = path;
    }

    public synchronized String getTempPath(String filename) {
        // Returns the path last stored with setDownloadPath for the key, not one built by
        // createTempPath.
        return getItem(filename).downloadPath;
    }

    /** Takes in the items of other; where both hold a key, other's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Other is locked too, so its entries cannot change while they are copied. putAll copies
        // references, so afterwards both maps share the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Takes no lock of its own: callers hold this map's lock, or, as in load, use a map not yet
     * shared.
     */
    private CacheItem obtain(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem(filename);
            items.put(filename, item);
        }
        return item;
    }

    /** Writes one line per item (key, state, flag, priority, tab-separated) to a private file. */
    synchronized void save(Context context, String filename) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (CacheItem item : items.values()) {
                // State is written by its enum name so that valueOf in load can read it back;
                // downloadPath is not written, so a loaded map holds no temp paths.
                out.write(item.filename + "\t" + item.state + "\t" + item.flagged + "\t" + item.priority + "\n");
            }
        }
    }

    /** Reads a map that save wrote. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map is sized by the service's default cache size and built with no map listener, so
        // a delete caused by a zero priority reports to no one until a listener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Each line must hold the four fields in the order save wrote them. The key is
                // fields[0], and the state name must match a CacheItem.State constant.
                String[] fields = line.split("\t");
                CacheItem item = map.obtain(fields[0]);
                item.state = CacheItem.State.valueOf(fields[1]);
                item.flagged = Boolean.parseBoolean(fields[2]);
                item.priority = Integer.parseInt(fields[3]);
            }
        }
        return map;
    }
}
