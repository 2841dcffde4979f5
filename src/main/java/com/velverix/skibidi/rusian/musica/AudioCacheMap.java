package com.velverix.skibidi.rusian.musica;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * In-memory contents of one cache file: a CacheItem per track URI. Safe to use from several
 * threads; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a cached file on its own.
     */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public volatile MapListener mapListener;
    public volatile PlaylistLoader.ItemListener itemListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener listener) {
        mapListener = listener;
    }

    /**
     * Copies the other map's entries into this one; on a key found in both, the other map wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        PlaylistLoader.ItemListener listener = itemListener;
        if (changed && listener != null) {
            listener.onItemStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).isCached = saved;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A different earlier file of the item is deleted, and the map listener told the result.
     */
    public void setPath(final String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldPath = item.fileName;
            item.fileName = path != null ? path : "";
        }
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            final String deletedPath = oldPath;
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, deletedPath, success);
                    }
                }
            }).execute(deletedPath);
        }
    }

    /**
     * Returns a copy, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage, where downloaded tracks are kept.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velverix.skibidi.rusian.musica/files/audio").getPath();
    }

    /**
     * A file path in getDirectory() for the URI: the hash of the URI plus the URI's extension
     * (".mp3" when it has none). The file is not created.
     */
    public String createPath(String key) {
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + extensionOf(key);
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    /**
     * Reads a map written by writeTo. The new map has no listeners.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.isCached = entry.getBoolean("saved");
                item.fileName = entry.getString("path");
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + e.getMessage());
        }
        return map;
    }

    void writeTo(OutputStream out) throws IOException {
        Map<String, CacheItem> copies = copyItems();
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();
                entry.put("key", e.getKey());
                entry.put("state", item.state.name());
                entry.put("saved", item.isCached);
                entry.put("path", item.fileName);
                entry.put("progress", item.progress);
                array.put(entry);
            }
            JSONObject root = new JSONObject();
            root.put("items", array);
            out.write(root.toString().getBytes(UTF_8));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), copy(e.getValue()));
        }
        return copies;
    }

    // Called with the lock held
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.isCached = item.isCached;
        c.fileName = item.fileName;
        c.state = item.state;
        c.progress = item.progress;
        return c;
    }

    /** "tone3.wav" for "http://host/files/tone3.wav?x=1#y": the last path segment. */
    static String baseName(String uri) {
        String s = uri;
        int cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /** ".wav" for "http://host/files/Tone3.WAV"; ".mp3" when there is none. */
    static String extensionOf(String uri) {
        String s = baseName(uri);
        int dot = s.lastIndexOf('.');
        return dot >= 0 ? s.substring(dot).toLowerCase(Locale.US) : ".mp3";
    }
}
