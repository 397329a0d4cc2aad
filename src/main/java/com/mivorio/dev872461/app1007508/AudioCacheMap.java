/*
 * Keeps per-uri download records (keep flag, status, file name, progress) in a LinkedHashMap in
 * access order, so iteration runs from least to most recently used. Every write goes through item,
 * which creates a missing record and then calls evict to trim the map to capacity, deleting the
 * dropped records' files. Reads and writes are synchronized on the map. Listeners are called
 * outside the lock. writeTo and readFrom store the map as JSON in app-private storage.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by uri, least recently used first. Past its capacity the least recently used item
 * is dropped and its file deleted. The files live in one folder of this package on external
 * storage.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean result);
    }

    /**
     * With capacity 0, each record that item or mergeFrom adds is evicted again at once, so this
     * map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener itemStatusListener;
    private final int capacity;
    /**
     * The third argument true selects access order: get and put move an entry to the newest end,
     * which makes the iterator's first entry the eviction candidate.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean hasItem(String uri) {
        // containsKey does not count as an access, so this check leaves the recency order
        // unchanged, unlike hasFile and getItem, whose get marks the uri as recently used.
        return uri != null && items.containsKey(uri);
    }

    synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && !TextUtils.isEmpty(item.fileName);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void updateStatus(String uri, CacheItem.Status status) {
        // Only the write is locked; the listener below runs after the monitor is released, so it
        // may call back into this map.
        synchronized (this) {
            item(uri).status = status;
        }
        if (itemStatusListener != null) {
            itemStatusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void updateProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void updateProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        updateProgress(uri, progress);
        updateStatus(uri, status);
    }

    synchronized void setCached(String uri, boolean keep) {
        item(uri).keep = keep;
    }

    synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    synchronized String getName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * Full path of the uri's file, "" when it has none.
     */
    synchronized String getPath(String uri) {
        // The map stores bare file names; the path is rebuilt on each call by joining the name to
        // getDirectory, e.g. name "1a2b_song.mp3" gives ".../audio_cache/1a2b_song.mp3".
        return hasFile(uri) ? getDirectory() + "/" + items.get(uri).fileName : "";
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.mivorio.dev872461.app1007508/audio_cache";
    }

    /**
     * A file name for the uri: its last path segment after a hash of the whole uri, so that
     * different uris ending alike get different files.
     */
    String makeFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Takes in the items of other that this map does not hold.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects themselves are shared with other, not copied. Entries
                    // are added eldest first, and evict runs after each add.
                    items.put(entry.getKey(), entry.getValue());
                    evict();
                }
            }
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Evicting right after the put can drop the new record itself when capacity is 0; the
            // caller still gets the object and writes to it.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // The loop runs from the eldest entry, removing through the iterator so iteration stays
        // valid, until the size fits capacity. Example: capacity 2 with a, b, c (a eldest) removes
        // only a.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (!TextUtils.isEmpty(entry.getValue().fileName)) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                // The listener hears of a deletion only when a file existed; its result is the
                // return of File.delete.
                if (file.exists() && deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), file.delete());
                } else if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Writes the map to the app-private file.
     */
    synchronized void writeTo(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Entries are written in access order, eldest first, so readFrom restores the same
            // recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("keep", item.keep)
                        .put("status", item.status.name()).put("fileName", item.fileName).put("progress", item.progress));
            }
            String text = new JSONObject().put("capacity", capacity).put("items", array).toString();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the app-private file; FileNotFoundException when there is none.
     */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // FileNotFoundException from openFileInput is thrown outside the JSON try and reaches the
        // caller unchanged.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A loaded map has no delete listener; an owner has to set deleteListener itself.
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.keep = o.getBoolean("keep");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below, like malformed JSON.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.fileName = o.getString("fileName");
                item.progress = o.getInt("progress");
                // Records go straight into items without evict, so a file holding more than
                // capacity entries loads in full until the next write trims it.
                map.items.put(o.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
